package fr.renrenix.rp.jobs.shaman;

/**
 * What a spirit is doing. The entity syncs it as an ordinal: IDLE stays first (tracked default 0),
 * and reordering the constants changes what clients decode.
 */
public enum ShamanSpiritAction {
    IDLE,
    APPEARING,
    ATTACKING,
    HEALING,
    PROTECTING,
    CONVERGING,
    RETURNING;

    /** Out-of-range values give IDLE. */
    public static ShamanSpiritAction fromOrdinal(int ordinal) {
        ShamanSpiritAction[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : IDLE;
    }
}
