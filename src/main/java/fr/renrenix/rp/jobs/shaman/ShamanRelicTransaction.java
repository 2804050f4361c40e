/*
 * Runs one save through the IO callbacks and decides the result only from the marker evidence read
 * afterwards, never from whether save threw. PRESENT leads to sync and returns true. Any other
 * evidence triggers restore. A failed restore or sync, or evidence other than ABSENT, ends in
 * suspend.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;

/** Commits a save, then confirms or rolls it back according to the durable marker. */
public final class ShamanRelicTransaction {
    private ShamanRelicTransaction() { }

    public interface IO {
        void save();

        DurableTransactionPolicy.MarkerEvidence proof();

        void restore();

        void sync();

        void suspend();
    }

    public static boolean commit(IO io) {
        try {
            io.save();
        } catch (RuntimeException ignored) {
            // The outcome is decided by the durable marker evidence read below.
        }
        DurableTransactionPolicy.MarkerEvidence proof;
        try {
            proof = io.proof();
        } catch (RuntimeException ignored) {
            proof = DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
        }
        if (proof == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            try {
                io.sync();
                return true;
            } catch (RuntimeException ignored) {
                io.suspend();
                return false;
            }
        }
        try {
            io.restore();
        } catch (RuntimeException ignored) {
            io.suspend();
            return false;
        }
        // Evidence that is neither PRESENT nor ABSENT, such as UNREADABLE, cannot confirm the
        // rollback, so even a successful restore is followed by suspend.
        if (proof != DurableTransactionPolicy.MarkerEvidence.ABSENT) {
            io.suspend();
            return false;
        }
        try {
            io.sync();
        } catch (RuntimeException ignored) {
            io.suspend();
        }
        // ABSENT is the only case that syncs again after restoring, yet the commit still reports
        // false.
        return false;
    }
}
