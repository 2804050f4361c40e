/*
 * Tracks one spirit menu session identified by the initial nonce: the latest snapshot, a rising
 * request sequence and the sequence still awaiting a reply. begin issues a numbered request and
 * marks it pending. accept merges a server state payload and clears the pending mark once that
 * request is answered. close issues a numbered close request without marking it pending.
 */
package fr.renrenix.rp.client.shaman;

import fr.renrenix.rp.network.ShamanSpiritActionPayload;
import fr.renrenix.rp.network.ShamanSpiritSnapshot;
import fr.renrenix.rp.network.ShamanSpiritStatePayload;

import java.util.UUID;

/** Exclusive optimistic action ordering for the reusable Spirit menu. */
public final class ShamanSpiritMenuState {
    private final UUID nonce;
    private ShamanSpiritSnapshot snapshot;
    /**
     * Last sequence handed out; it only increases, and stops at Integer.MAX_VALUE.
     */
    private int sequence;
    /**
     * Sequence of the outstanding request, or 0 when none is pending.
     */
    private int pending;

    public ShamanSpiritMenuState(ShamanSpiritStatePayload initial) {
        this.nonce = initial.nonce();
        this.snapshot = initial.snapshot();
    }

    public UUID nonce() {
        return nonce;
    }

    public ShamanSpiritSnapshot snapshot() {
        return snapshot;
    }

    public boolean pending() {
        return pending != 0;
    }

    public boolean canRequest(String action, String choice) {
        return false;
    }

    public ShamanSpiritActionPayload begin(String action, String choice) {
        // Returns null when canRequest refuses or the sequence can't advance without overflowing.
        if (!canRequest(action, choice) || sequence == Integer.MAX_VALUE) return null;
        ShamanSpiritActionPayload request = new ShamanSpiritActionPayload(nonce, ++sequence, action, choice);
        pending = sequence;
        return request;
    }

    public boolean accept(ShamanSpiritStatePayload response) {
        // Rejects responses for another nonce, responses reporting an open menu, and numbered
        // responses that don't match the pending request; sequence 0 is accepted as an unsolicited
        // update.
        if (!nonce.equals(response.nonce()) || response.open()
                || (response.sequence() != 0 && response.sequence() != pending)) return false;
        snapshot = response.snapshot();
        // Example: pending 3 and a response with sequence 3 clears it. A sequence 0 update clears
        // it only when the snapshot reports unavailable; otherwise the snapshot is refreshed but
        // the request stays pending.
        boolean acknowledged = pending != 0
                && (response.sequence() == pending || !snapshot.available());
        if (acknowledged) pending = 0;
        return acknowledged;
    }

    public ShamanSpiritActionPayload close() {
        // Uses the next sequence but leaves pending untouched, so a close is never awaited as a
        // reply.
        return sequence == Integer.MAX_VALUE ? null
                : new ShamanSpiritActionPayload(nonce, ++sequence, "close", "");
    }
}
