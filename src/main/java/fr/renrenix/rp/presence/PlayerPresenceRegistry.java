package fr.renrenix.rp.presence;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks accepted player sessions independently from Minecraft networking.
 * All access is synchronized.
 */
public final class PlayerPresenceRegistry {
    public enum LeaveDecision {
        ANNOUNCE,
        SILENT,
        NOT_ACCEPTED;

        public boolean shouldAnnounce() {
            return this == ANNOUNCE;
        }
    }

    public record SessionToken(UUID playerId, long generation) {
        public SessionToken {
            Objects.requireNonNull(playerId, "playerId");
        }
    }

    public record Acceptance(SessionToken token, boolean announceJoin) {
    }

    private final Set<SessionToken> sessions = new HashSet<>();
    /**
     * Never reset, not even by clear, so every token issued by one registry instance is unique.
     */
    private long nextGeneration;

    /**
     * Registers a new session with a fresh generation; the join is always announced.
     */
    public synchronized Acceptance accept(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // The generation makes each session of the same player a distinct token. A disconnect for
        // an older session removes only that token, not a newer one.
        var token = new SessionToken(playerId, ++nextGeneration);
        sessions.add(token);
        return new Acceptance(token, true);
    }

    /**
     * Returns ANNOUNCE only for a token that was previously accepted and removes it.
     * Duplicate or unknown disconnects return NOT_ACCEPTED and must not produce a leave message.
     */
    public synchronized LeaveDecision disconnect(SessionToken token) {
        if (token != null && sessions.remove(token)) {
            return LeaveDecision.ANNOUNCE;
        }
        return LeaveDecision.NOT_ACCEPTED;
    }

    public synchronized void clear() {
        sessions.clear();
    }

    synchronized int sizeForTests() {
        return sessions.size();
    }
}
