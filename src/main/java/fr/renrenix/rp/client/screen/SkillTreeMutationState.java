/*
 * Tracks one outstanding skill change request. begin moves IDLE to PENDING and records the start
 * time, markUncertain turns PENDING into UNCERTAIN once the delay has passed, and only
 * acceptSnapshot unlocks.
 */
package fr.renrenix.rp.client.screen;

final class SkillTreeMutationState {
    enum Phase {
        IDLE,
        PENDING,
        UNCERTAIN
    }

    /**
     * Five seconds in nanoseconds, compared against the difference between the begin and
     * markUncertain timestamps.
     */
    static final long UNCERTAINTY_DELAY_NANOS = 5_000_000_000L;

    private Phase phase = Phase.IDLE;
    private long started;

    boolean begin(long now) {
        if (locked()) {
            return false;
        }
        phase = Phase.PENDING;
        started = now;
        return true;
    }

    boolean markUncertain(long now) {
        if (phase != Phase.PENDING || now - started < UNCERTAINTY_DELAY_NANOS) {
            return false;
        }
        phase = Phase.UNCERTAIN;
        return true;
    }

    void transmissionInterrupted() {
        if (locked()) {
            phase = Phase.UNCERTAIN;
        }
    }

    void acceptSnapshot() {
        phase = Phase.IDLE;
    }

    boolean locked() {
        return phase != Phase.IDLE;
    }

    boolean uncertain() {
        return phase == Phase.UNCERTAIN;
    }
}
