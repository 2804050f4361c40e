/*
 * Records one pending justice desk view: its source id, ticket, opening time and, for crystal
 * views, the crystal's location. consume accepts at most one matching action within five minutes.
 */
package fr.renrenix.rp.network;

import java.util.UUID;

/** One-shot, short-lived proof that the client opened the real justice desk service. */
public final class JusticeDeskSession {
    private final int npcId;
    private final UUID ticket;
    private final long openedAt;
    private final Crystal crystal;
    private boolean consumed;

    public JusticeDeskSession(final int npcId, final UUID ticket, final long openedAt) {
        this(npcId, ticket, openedAt, null);
    }

    JusticeDeskSession(final int npcId, final UUID ticket, final long openedAt, final Crystal crystal) {
        this.npcId = npcId;
        this.ticket = ticket;
        this.openedAt = openedAt;
        this.crystal = crystal;
    }

    Crystal crystal() { return crystal; }

    record Crystal(String world, int x, int y, int z) {}

    public boolean consume(final int requestedNpc, final UUID supplied, final long now) {
        // Rejects reuse, a different id or ticket, a clock earlier than openedAt, or an age over
        // 300000 ms. Opened at 1000, a call at 301000 passes and one at 301001 fails.
        if (consumed || npcId != requestedNpc || !ticket.equals(supplied)
            || now < openedAt || now - openedAt > 5L * 60L * 1000L) return false;
        consumed = true;
        return true;
    }
}
