/*
 * Immutable contents of one justice desk view, built by sendSnapshot and decoded by read.
 */
package fr.renrenix.rp.network;

import java.util.List;
import java.util.UUID;

/** Bounded view of the justice desk state sent to the client. */
public record JusticeDeskSnapshot(int npcId, UUID ticket, String npcName, String ownCase,
        boolean payableReceipt, List<Notice> notices, boolean canDecide,
        List<Target> targets, List<Cell> cells, String result) {
    public JusticeDeskSnapshot {
        // List.copyOf stores unmodifiable copies, so later changes to the caller's lists do not
        // reach the snapshot; it throws on a null list or element.
        notices = List.copyOf(notices);
        targets = List.copyOf(targets);
        cells = List.copyOf(cells);
    }
    /**
     * This is the version 1 shape: no decisions, no targets or cells, and an empty result.
     */
    public JusticeDeskSnapshot(int npcId, UUID ticket, String npcName, String ownCase,
            boolean payableReceipt, List<Notice> notices) {
        this(npcId, ticket, npcName, ownCase, payableReceipt, notices, false, List.of(), List.of(), "");
    }
    public record Notice(String code, String name, String reward, String reason) {}
    public record Target(int code, String name) {}
    public record Cell(int id, String prison, String name) {}
}
