/*
 * Lists the spirit forms, each with an id string and a visual scale, which is 1.0 for all four.
 */
package fr.renrenix.rp.jobs.shaman;

public enum ShamanSpiritForm {
    MINOR("mineur", 1.00F),
    DEVELOPED("developpe", 1.00F),
    GREAT("grand", 1.00F),
    ANCESTRAL("ancestral", 1.00F);

    private final String id;
    private final float visualScale;

    ShamanSpiritForm(String id, float visualScale) {
        this.id = id;
        this.visualScale = visualScale;
    }

    public String id() {
        return id;
    }

    public float visualScale() {
        return visualScale;
    }

    /**
     * Maps a synced ordinal back to a form. Out-of-range values such as -1 or 4 fall back to
     * MINOR.
     */
    public static ShamanSpiritForm fromTrackedOrdinal(int ordinal) {
        ShamanSpiritForm[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MINOR;
    }
}
