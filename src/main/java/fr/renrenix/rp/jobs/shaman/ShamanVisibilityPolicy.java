package fr.renrenix.rp.jobs.shaman;

import java.util.UUID;

public final class ShamanVisibilityPolicy {
    private ShamanVisibilityPolicy() {
    }

    /**
     * Seul le propriétaire des esprits peut les voir.
     */
    public static boolean visible(UUID owner, UUID viewer) {
        // Returns false if either id is null.
        return owner != null && viewer != null && owner.equals(viewer);
    }
}
