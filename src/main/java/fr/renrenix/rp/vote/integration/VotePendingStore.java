/*
 * Keeps a persisted map from opaque vote tokens to pending vote attempts, each holding the player,
 * site, creation and expiry time, and reserved and confirmed event ids. The map is loaded once
 * through SafeJsonStorage and rewritten to vote-pending.json after each accepted change. put
 * records an attempt. A later confirmation is matched to an attempt by token, or by player and
 * site within a clock-skew window: it is first reserved with reserveConfirmation or
 * reserveConfirmationForPlayer, then marked done with completeConfirmation using the same event
 * id. Every read goes through decode, so a stored record that fails validation is treated as
 * absent, and all public instance methods synchronize on the store.
 */
package fr.renrenix.rp.vote.integration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.vote.PlayerVoteLedger;
import fr.renrenix.rp.vote.VoteSite;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class VotePendingStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Cap on stored records: put refuses new tokens once this many are held, and normalize keeps
     * only this many of the newest by creation time.
     */
    private static final int MAX_PENDING = 16_384;
    /**
     * 24 hours (86,400,000 ms), the longest gap between createdAt and expiresAt that valid
     * accepts.
     */
    private static final long MAX_LIFETIME_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Five minutes of tolerance, added on both sides of an attempt's lifetime when a confirmation
     * time is matched against it.
     */
    private static final long CORRELATION_CLOCK_SKEW_SECONDS = 300L;

    private final Path file;
    private final Data data;

    public VotePendingStore(MinecraftServer server) {
        this(file(server));
    }

    /**
     * Opens the store on any path; loading passes Data::new as the default and normalize as the
     * clean-up step.
     */
    VotePendingStore(Path file) {
        this.file = file;
        this.data = SafeJsonStorage.load(
                file,
                GSON,
                Data.class,
                Data::new,
                VotePendingStore::normalize,
                "vote-pending.json"
        );
    }

    /**
     * Validates the input, prunes old entries, then stores the record and persists it; false means
     * invalid input, a full store or a failed save. Putting an existing token again is allowed
     * even at the cap, and it replaces the record, clearing any reserved or confirmed event id.
     */
    public synchronized boolean put(
            String token,
            UUID playerUuid,
            VoteSite site,
            Instant createdAt,
            Instant expiresAt
    ) {
        if (!valid(token, playerUuid, site, createdAt, expiresAt)) return false;
        // Pruning runs before the capacity check so that old entries free room first.
        pruneInternal(Instant.now().toEpochMilli());
        if (data.pending.size() >= MAX_PENDING && !data.pending.containsKey(token)) return false;
        data.pending.put(token, new StoredPending(
                playerUuid.toString(),
                site.id(),
                createdAt.toEpochMilli(),
                expiresAt.toEpochMilli(),
                "",
                ""
        ));
        return save();
    }

    /**
     * Returns the attempt only if it decodes, belongs to expectedSite and is still open at now;
     * confirmed attempts are returned too.
     */
    public synchronized Optional<PendingVote> find(
            String token,
            VoteSite expectedSite,
            Instant now
    ) {
        if (token != null && expectedSite != null && now != null) {
            final StoredPending stored = data.pending.get(token);
            final PendingVote vote = decode(token, stored);
            return vote != null && vote.site() == expectedSite && vote.expiresAt().isAfter(now)
                    ? Optional.of(vote)
                    : Optional.empty();
        } else return Optional.empty();
    }

    /**
     * Scans every record for this player's unconfirmed, unexpired attempt on site and keeps the
     * one created last; e.g. of two open attempts created at t=10 and t=15, the t=15 one is
     * returned.
     */
    public synchronized Optional<PendingVote> findActive(
            UUID playerUuid,
            VoteSite site,
            Instant now
    ) {
        if (playerUuid != null && site != null && now != null) {
            return data.pending.entrySet().stream()
                    .map(entry -> decode(entry.getKey(), entry.getValue()))
                    .filter(Objects::nonNull)
                    .filter(vote -> !vote.confirmed() && vote.playerUuid().equals(playerUuid)
                            && vote.site() == site && vote.expiresAt().isAfter(now))
                    .max(Comparator.comparing(PendingVote::createdAt));
        } else return Optional.empty();
    }

    /**
     * Collects unconfirmed attempts for site that are still open at now, in map iteration order,
     * and returns them as an unmodifiable copy.
     */
    public synchronized java.util.List<PendingVote> active(VoteSite site, Instant now) {
        final List<PendingVote> result = new ArrayList<>();
        for (Map.Entry<String, StoredPending> entry : data.pending.entrySet()) {
            final PendingVote vote = decode(entry.getKey(), entry.getValue());
            if (vote == null || vote.confirmed() || vote.site() != site || !vote.expiresAt().isAfter(now)) continue;
            result.add(vote);
        }

        return List.copyOf(result);
    }

    /**
     * If the save fails, the removed record is put back so memory matches the file, and false is
     * returned.
     */
    public synchronized boolean remove(String token) {
        if (token == null) return false;
        final StoredPending removed = data.pending.remove(token);
        if (removed == null) return false;
        if (save()) return true;
        data.pending.put(token, removed);
        return false;
    }

    /**
     * Reserves a pending attempt for one event id. Checks run in this order: bad input gives
     * INVALID; an unknown token, another site or a confirmedAt outside the window gives UNKNOWN; a
     * reservation for another event gives CONFLICT; a confirmed attempt gives ALREADY_CONFIRMED
     * for the same event and CONFLICT otherwise; an existing reservation for this event gives
     * RESERVED without saving.
     */
    public synchronized ConfirmationReservation reserveConfirmation(
            String token,
            VoteSite site,
            String eventId,
            Instant confirmedAt
    ) {
        // Cleaning first turns a blank, overlong or control-character id into "", which is then
        // rejected as INVALID.
        final String cleanEventId = cleanEventId(eventId);
        if (token == null || site == null || confirmedAt == null || cleanEventId.isEmpty()
                || !PlayerVoteLedger.isValidEventId(cleanEventId)) {
            return new ConfirmationReservation(ReservationState.INVALID, null);
        } else {
            final StoredPending stored = data.pending.get(token);
            final PendingVote pending = decode(token, stored);
            if (pending == null || pending.site() != site
                    || !withinCorrelationWindow(pending, confirmedAt)) {
                return new ConfirmationReservation(ReservationState.UNKNOWN, null);
            } else if (!pending.reservedEventId().isEmpty()
                    && !pending.reservedEventId().equals(cleanEventId)) {
                return new ConfirmationReservation(ReservationState.CONFLICT, pending);
            } else if (pending.confirmed()) {
                return new ConfirmationReservation(pending.confirmedEventId().equals(cleanEventId)
                        ? ReservationState.ALREADY_CONFIRMED
                        : ReservationState.CONFLICT, pending);
            } else if (pending.reservedEventId().equals(cleanEventId)) {
                return new ConfirmationReservation(ReservationState.RESERVED, pending);
            } else {
                // Only an unreserved, unconfirmed attempt reaches here; the old value is kept so a
                // failed save can undo the in-memory change.
                final String previous = stored.reservedEventId;
                stored.reservedEventId = cleanEventId;
                if (save()) {
                    // The record is decoded again so the returned attempt carries the new
                    // reservation.
                    return new ConfirmationReservation(
                            ReservationState.RESERVED,
                            decode(token, stored)
                    );
                } else {
                    stored.reservedEventId = previous;
                    return new ConfirmationReservation(
                            ReservationState.PERSISTENCE_FAILURE,
                            pending
                    );
                }
            }
        }
    }

    /**
     * Matches a confirmation by player and site instead of by token. A record already reserved for
     * this event id takes priority, so a retry lands on the same attempt; otherwise the newest
     * unconfirmed attempt whose window contains confirmedAt is chosen. Both paths delegate to
     * reserveConfirmation, which repeats its checks, and because synchronized is reentrant the
     * nested call takes the same lock.
     */
    public synchronized ConfirmationReservation reserveConfirmationForPlayer(
            UUID playerUuid,
            VoteSite site,
            String eventId,
            Instant confirmedAt,
            Instant now
    ) {
        final String cleanEventId = cleanEventId(eventId);
        if (playerUuid == null || site == null || confirmedAt == null || now == null
                || cleanEventId.isEmpty() || !PlayerVoteLedger.isValidEventId(cleanEventId)) {
            return new ConfirmationReservation(ReservationState.INVALID, null);
        } else {
            // This search can also match a confirmed record, which reserveConfirmation then
            // reports as ALREADY_CONFIRMED.
            final Optional<PendingVote> sameEvent = data.pending.entrySet().stream()
                    .map(entry -> decode(entry.getKey(), entry.getValue()))
                    .filter(Objects::nonNull)
                    .filter(pending -> pending.playerUuid().equals(playerUuid)
                            && pending.site() == site
                            && pending.reservedEventId().equals(cleanEventId))
                    .max(Comparator.comparing(PendingVote::createdAt));
            if (sameEvent.isPresent()) {
                return reserveConfirmation(
                        sameEvent.get().token(),
                        site,
                        cleanEventId,
                        confirmedAt
                );
            } else {
                // The newest match wins even when it is already reserved for another event id, and
                // in that case reserveConfirmation returns CONFLICT.
                final Optional<PendingVote> correlated = data.pending.entrySet().stream()
                        .map(entry -> decode(entry.getKey(), entry.getValue()))
                        .filter(Objects::nonNull)
                        .filter(pending -> !pending.confirmed()
                                && pending.playerUuid().equals(playerUuid)
                                && pending.site() == site
                                && withinCorrelationWindow(pending, confirmedAt))
                        .max(Comparator.comparing(PendingVote::createdAt));
                if (correlated.isEmpty()) {
                    return new ConfirmationReservation(ReservationState.UNKNOWN, null);
                } else return reserveConfirmation(
                        correlated.get().token(),
                        site,
                        cleanEventId,
                        confirmedAt
                );
            }
        }
    }

    /**
     * True when now and confirmedAt are within 300 seconds of each other in either direction; e.g.
     * for confirmedAt 12:00:00 it is true for now from 11:55:00 through 12:05:00 and false at
     * 12:05:01. An overflow in plusSeconds yields false.
     */
    static boolean mayStillCreateCorrelatableAttempt(
            Instant confirmedAt,
            Instant now
    ) {
        if (confirmedAt == null || now == null) return false;
        try {
            return !now.isAfter(confirmedAt.plusSeconds(CORRELATION_CLOCK_SKEW_SECONDS))
                    && !confirmedAt.isAfter(now.plusSeconds(CORRELATION_CLOCK_SKEW_SECONDS));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Marks an attempt confirmed, but only for the event id it was reserved for. Repeating the
     * call with the same id returns true without saving, and any other id returns false. Expiry
     * and the correlation window are not checked again here.
     */
    public synchronized boolean completeConfirmation(
            String token,
            String eventId
    ) {
        final String cleanEventId = cleanEventId(eventId);
        if (token == null || cleanEventId.isEmpty()
                || !PlayerVoteLedger.isValidEventId(cleanEventId)) {
            return false;
        } else {
            final StoredPending stored = data.pending.get(token);
            final PendingVote pending = decode(token, stored);
            if (pending == null || !pending.reservedEventId().equals(cleanEventId)) {
                return false;
            } else if (!pending.confirmedEventId().isEmpty()
                    && !pending.confirmedEventId().equals(cleanEventId)) {
                return false;
            } else if (pending.confirmedEventId().equals(cleanEventId)) {
                return true;
            } else {
                // The old value is restored if persisting fails, which leaves the attempt reserved
                // but unconfirmed.
                final String previous = stored.confirmedEventId;
                stored.confirmedEventId = cleanEventId;
                if (save()) {
                    return true;
                } else {
                    stored.confirmedEventId = previous;
                    return false;
                }
            }
        }
    }

    /**
     * Saves only when something was removed; a null now does nothing, and a failed save is not
     * reported.
     */
    public synchronized void prune(Instant now) {
        if (now != null && pruneInternal(now.toEpochMilli())) {
            save();
        }
    }

    private boolean save() {
        return SafeJsonStorage.save(
                file,
                GSON,
                data,
                "vote-pending.json"
        );
    }

    // Drops undecodable entries and those whose expiry is more than 90 days past.
    private boolean pruneInternal(long nowMillis) {
        return data.pending.entrySet().removeIf(entry -> {
            final PendingVote vote = decode(entry.getKey(), entry.getValue());
            if (vote == null) return true;
            try {
                // addExact throws on overflow for expiries near the end of the long range, and
                // that case drops the entry. For example, an expiry at day 10 is kept until now
                // reaches day 100.
                final long retainUntil = Math.addExact(
                        vote.expiresAt().toEpochMilli(),
                        90L * 24L * 60L * 60L * 1000L
                );
                return retainUntil <= nowMillis;
            } catch (ArithmeticException ignored) {
                return true;
            }
        });
    }

    /**
     * Requires a token that VoteTokenCodec.isSafeOpaqueToken accepts, non-null fields, and a
     * lifetime greater than zero and no more than 24 hours. For example, creation at 0 ms with
     * expiry at 86,400,000 ms passes, and one millisecond more fails.
     */
    private static boolean valid(
            String token,
            UUID playerUuid,
            VoteSite site,
            Instant createdAt,
            Instant expiresAt
    ) {
        if (!VoteTokenCodec.isSafeOpaqueToken(token)
                || playerUuid == null || site == null || createdAt == null || expiresAt == null
                || !expiresAt.isAfter(createdAt)) return false;
        try {
            // toEpochMilli and subtractExact both throw ArithmeticException for out-of-range
            // values, and those values count as invalid.
            final long lifetime = Math.subtractExact(
                    expiresAt.toEpochMilli(),
                    createdAt.toEpochMilli()
            );
            return lifetime > 0L && lifetime <= MAX_LIFETIME_MILLIS;
        } catch (ArithmeticException ignored) {
            return false;
        }
    }

    /**
     * Rebuilds a typed attempt from the stored strings and millis, or returns null. The null case
     * covers an unknown site id (which leaves site null and fails valid) and a malformed or null
     * UUID string (UUID.fromString throws, and the catch below handles it).
     */
    private static PendingVote decode(
            String token,
            StoredPending stored
    ) {
        if (stored == null || !VoteTokenCodec.isSafeOpaqueToken(token)) return null;
        try {
            final UUID playerUuid = UUID.fromString(stored.playerUuid);
            final VoteSite site = VoteSite.byId(stored.siteId).orElse(null);
            final Instant createdAt = Instant.ofEpochMilli(stored.createdAtEpochMillis);
            final Instant expiresAt = Instant.ofEpochMilli(stored.expiresAtEpochMillis);
            String reservedEventId = cleanEventId(stored.reservedEventId);
            final String confirmedEventId = cleanEventId(stored.confirmedEventId);
            // A confirmed id implies the reservation: an empty reservation is filled from it, and
            // a different one makes the record unreadable, so callers can rely on reservedEventId
            // alone.
            if (!confirmedEventId.isEmpty()) {
                if (!reservedEventId.isEmpty()
                        && !reservedEventId.equals(confirmedEventId)) return null;
                reservedEventId = confirmedEventId;
            }
            return valid(token, playerUuid, site, createdAt, expiresAt)
                    ? new PendingVote(
                            token,
                            playerUuid,
                            site,
                            createdAt,
                            expiresAt,
                            reservedEventId,
                            confirmedEventId
                    )
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts a confirmedAt from five minutes before createdAt to five minutes after expiresAt,
     * inclusive; e.g. an attempt created at 12:00:00 and expiring at 12:10:00 accepts 11:55:00
     * through 12:15:00. A null confirmedAt or out-of-range arithmetic is caught and rejected.
     */
    private static boolean withinCorrelationWindow(
            PendingVote pending,
            Instant confirmedAt
    ) {
        try {
            return !confirmedAt.isBefore(
                            pending.createdAt().minusSeconds(CORRELATION_CLOCK_SKEW_SECONDS)
                    )
                    && !confirmedAt.isAfter(
                            pending.expiresAt().plusSeconds(CORRELATION_CLOCK_SKEW_SECONDS)
                    );
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A missing map becomes empty. Otherwise entries are decoded, undecodable ones are dropped,
     * and at most MAX_PENDING of the newest by createdAt are rebuilt, storing the cleaned event
     * ids in place of the raw ones.
     */
    private static void normalize(Data data) {
        if (data.pending == null) {
            data.pending = new HashMap<>();
            return;
        }

        final Map<String, StoredPending> clean = new HashMap<>();
        data.pending.entrySet().stream()
                .map(entry -> decode(entry.getKey(), entry.getValue()))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(PendingVote::createdAt).reversed())
                .limit(MAX_PENDING)
                .forEach(vote -> clean.put(vote.token(), new StoredPending(
                        vote.playerUuid().toString(),
                        vote.site().id(),
                        vote.createdAt().toEpochMilli(),
                        vote.expiresAt().toEpochMilli(),
                        vote.reservedEventId(),
                        vote.confirmedEventId()
                )));
        data.pending = clean;
    }

    /**
     * Places the file at renrenix-rp/vote-pending.json under the path that
     * server.method_27050(class_5218.field_24188) returns.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("vote-pending.json");
    }

    /**
     * Validated view of a stored attempt; as built by decode, unset event ids are empty strings
     * rather than null.
     */
    public record PendingVote(
            String token,
            UUID playerUuid,
            VoteSite site,
            Instant createdAt,
            Instant expiresAt,
            String reservedEventId,
            String confirmedEventId
    ) {
        public boolean confirmed() {
            return !confirmedEventId.isEmpty();
        }
    }

    /**
     * Result of a reservation; PERSISTENCE_FAILURE means the reservation passed every check but
     * could not be saved.
     */
    public enum ReservationState {
        RESERVED,
        ALREADY_CONFIRMED,
        UNKNOWN,
        CONFLICT,
        INVALID,
        PERSISTENCE_FAILURE
    }

    /**
     * pendingVote is null for INVALID and UNKNOWN and set for every other state.
     */
    public record ConfirmationReservation(
            ReservationState state,
            PendingVote pendingVote
    ) {}

    private static final class Data {
        private Map<String, StoredPending> pending = new HashMap<>();
    }

    /**
     * JSON shape of one attempt, keyed by token in Data.pending; its fields are mutable so
     * reservation and confirmation can update a record in place.
     */
    private static final class StoredPending {
        private String playerUuid;
        private String siteId;
        private long createdAtEpochMillis;
        private long expiresAtEpochMillis;
        private String reservedEventId;
        private String confirmedEventId;

        /**
         * Event ids start empty so that a record read without those fields counts as unreserved.
         */
        private StoredPending() {
            reservedEventId = "";
            confirmedEventId = "";
        }

        private StoredPending(
                String playerUuid,
                String siteId,
                long createdAtEpochMillis,
                long expiresAtEpochMillis,
                String reservedEventId,
                String confirmedEventId
        ) {
            this.playerUuid = playerUuid;
            this.siteId = siteId;
            this.createdAtEpochMillis = createdAtEpochMillis;
            this.expiresAtEpochMillis = expiresAtEpochMillis;
            this.reservedEventId = reservedEventId;
            this.confirmedEventId = confirmedEventId;
        }
    }

    /**
     * Trims the value and returns "" for null, for blank, for more than 160 characters after
     * trimming, or for any ISO control character; e.g. "  evt-1 " becomes "evt-1". Callers treat
     * "" as no id.
     */
    private static String cleanEventId(String value) {
        if (value == null) return "";
        final String clean = value.trim();
        return clean.isEmpty() || clean.length() > 160
                || clean.chars().anyMatch(Character::isISOControl)
                ? ""
                : clean;
    }
}
