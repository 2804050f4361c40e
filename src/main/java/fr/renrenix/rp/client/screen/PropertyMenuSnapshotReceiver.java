package fr.renrenix.rp.client.screen;

/** Receives updated property-menu snapshots. */
public interface PropertyMenuSnapshotReceiver {
    /**
     * Called for every update. PropertyMenuHtmlScreen ignores null snapshots and those for other
     * properties.
     */
    void applyPropertyMenuSnapshot(PropertyMenuSnapshot snapshot);
}
