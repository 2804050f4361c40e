/*
 * Checks the two-step reset confirmation: an admin's pending request must be advanced and then
 * consumed with its nonce, each step within a minute of the previous one.
 */
package fr.renrenix.rp.data;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static fr.renrenix.rp.data.CharacterResetConfirmationManager.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CharacterResetConfirmationManagerTest {
    /**
     * The calls are static, so each test instance gets a fresh random admin, and one test's
     * pending request cannot reach another.
     */
    private final UUID admin = UUID.randomUUID();
    private final Target target = new Target(UUID.randomUUID(), "Jean");

    @Test
    void twoStepsBoundToTheNonceEachWithinAMinute() {
        PendingReset pending = begin(admin, Scope.SINGLE, List.of(target), "Jean", 0L);
        // Consuming before the advance step is refused as the wrong stage.
        assertEquals(Status.WRONG_STAGE, consumeFinal(admin, pending.nonce(), 1L).status());
        assertEquals(Status.INVALID_TOKEN, advance(admin, "autre", 1L).status());
        assertEquals(Status.OK, advance(admin, pending.nonce(), 50_000L).status());
        assertEquals(Status.WRONG_STAGE, advance(admin, pending.nonce(), 50_001L).status());
        // 109,000 ms is 109 s after begin but only 59 s after the advance at 50,000, so the minute
        // is counted from the previous step.
        assertEquals(Status.OK, consumeFinal(admin, pending.nonce(), 109_000L).status());
        // A consumed request is gone, so cancel finds nothing.
        assertEquals(Status.NONE, cancel(admin, pending.nonce(), 109_001L).status());
    }

    @Test
    void expiredOrInvalidatedRequestsAreGone() {
        PendingReset pending = begin(admin, Scope.ALL, List.of(target), "tous", 0L);
        assertEquals(Status.EXPIRED, advance(admin, pending.nonce(), 60_001L).status());
        assertEquals(Status.NONE, advance(admin, pending.nonce(), 60_002L).status());
        PendingReset again = begin(admin, Scope.ALL, List.of(target), "tous", 0L);
        // Invalidating a player drops pending requests that name that player as a target.
        invalidateTarget(target.playerId());
        assertEquals(Status.NONE, cancel(admin, again.nonce(), 1L).status());
    }
}
