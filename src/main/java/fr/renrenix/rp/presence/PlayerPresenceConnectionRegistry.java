/*
 * Maps each connection object, compared by identity, to a presence token and to the payload to
 * send when it leaves. accept registers a connection once. disconnect removes it and asks
 * PlayerPresenceRegistry whether to announce. disconnectMissing sweeps out connections that are
 * neither listed online nor reported open. Every method outside the records synchronizes on the
 * instance, so sessions and presence change together.
 */
package fr.renrenix.rp.presence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

final class PlayerPresenceConnectionRegistry<C, P> {
    private final PlayerPresenceRegistry presence = new PlayerPresenceRegistry();
    /**
     * Identity keys keep two distinct connection objects as separate sessions even if they compare
     * equal.
     */
    private final Map<C, Session<P>> sessions = new IdentityHashMap<>();

    synchronized boolean accept(
            C connection,
            UUID playerId,
            P departurePayload
    ) {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(departurePayload, "departurePayload");
        // A repeated accept for the same connection returns false and keeps the first session and
        // payload unchanged.
        if (sessions.containsKey(connection)) {
            return false;
        }
        var acceptance = presence.accept(playerId);
        sessions.put(
                connection,
                new Session<>(acceptance.token(), departurePayload)
        );
        return acceptance.announceJoin();
    }

    /**
     * Idempotent: a duplicate disconnect returns NOT_ACCEPTED once the tracked session has been removed.
     */
    synchronized Departure<P> disconnect(C connection) {
        var session = sessions.remove(connection);
        if (session == null) {
            return new Departure<>(PlayerPresenceRegistry.LeaveDecision.NOT_ACCEPTED, null);
        }
        var decision = presence.disconnect(session.token());
        // The payload is dropped unless the decision is to announce, so callers cannot emit a
        // leave message for a silent decision.
        var payload = decision.shouldAnnounce() ? session.departurePayload() : null;
        return new Departure<>(decision, payload);
    }

    synchronized List<Departure<P>> disconnectMissing(
            Collection<C> online,
            Predicate<C> isOpen
    ) {
        var present = new IdentityHashMap<C, Boolean>();
        for (var connection : online) {
            present.put(connection, Boolean.TRUE);
        }
        var departures = new ArrayList<Departure<P>>();
        // Iterates over a copy of the keys because disconnect removes entries from sessions during
        // the loop.
        for (var connection : List.copyOf(sessions.keySet())) {
            if (!present.containsKey(connection) && !isOpen.test(connection)) {
                // disconnect locks the same monitor, which is reentrant, so this nested call does
                // not block.
                var departure = disconnect(connection);
                if (departure.shouldAnnounce()) {
                    departures.add(departure);
                }
            }
        }
        return List.copyOf(departures);
    }

    synchronized void clear() {
        sessions.clear();
        presence.clear();
    }

    synchronized int sizeForTests() {
        return sessions.size();
    }

    private record Session<P>(PlayerPresenceRegistry.SessionToken token, P departurePayload) {}

    record Departure<P>(PlayerPresenceRegistry.LeaveDecision decision, P payload) {
        boolean shouldAnnounce() {
            // Both checks are needed: an ANNOUNCE decision with a null payload still produces no
            // announcement.
            return decision.shouldAnnounce() && payload != null;
        }
    }
}
