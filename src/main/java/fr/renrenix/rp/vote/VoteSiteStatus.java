/*
 * Four vote-menu states, each with a fixed wire id from 0 to 3 for encoding. byWireId turns the
 * number back into a state and returns an empty Optional for unknown values. rewardConfirmed
 * treats CONFIRMED and CLAIMED as the confirmed states.
 */
package fr.renrenix.rp.vote;

import java.util.Arrays;
import java.util.Optional;

public enum VoteSiteStatus {
    AVAILABLE(0),
    PENDING(1),
    CONFIRMED(2),
    CLAIMED(3);

    private final int wireId;

    VoteSiteStatus(int wireId) {
        this.wireId = wireId;
    }

    public int wireId() { return wireId; }
    /** True when the vote reward for this status has been confirmed. */
    public boolean rewardConfirmed() {
        return this == CONFIRMED || this == CLAIMED;
    }

    public static Optional<VoteSiteStatus> byWireId(int wireId) {
        return Arrays.stream(values()).filter(status -> status.wireId == wireId).findFirst();
    }
}
