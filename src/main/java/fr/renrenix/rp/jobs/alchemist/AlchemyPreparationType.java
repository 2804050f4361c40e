/*
 * Lists the six throwable or drinkable preparations, each with an item id, display label, RGB
 * colour and required mastery level.
 */
package fr.renrenix.rp.jobs.alchemist;

/**
 * The ordinal is sent as a byte in `AlchemyVisualPackets`, so reordering constants changes what
 * clients decode.
 */
public enum AlchemyPreparationType {
    INCENDIARY("fiole_incendiaire", "Fiole incendiaire", 0xEF8730, 1),
    CRYOGENIC("fiole_cryogenique", "Fiole cryogénique", 0x86E4FF, 4),
    CORROSIVE("fiole_corrosive", "Fiole corrosive", 0xB2D85A, 8),
    TOXIC("fiole_toxique", "Fiole toxique", 0xAB64C5, 6),
    STIMULANT("tonique_stimulant", "Tonique stimulant", 0xFFE6A0, 10),
    UNSTABLE("substance_instable", "Substance instable", 0xD6A9EE, 15);

    /**
     * Bare path without namespace; `recipeMastery` prepends "renrenix_rp:" before comparing.
     */
    private final String itemId;
    private final String label;
    /**
     * 0xRRGGBB, used as the default grain colour in `AlchemyVisualPattern`.
     */
    private final int color;
    private final int mastery;

    AlchemyPreparationType(String itemId, String label, int color, int mastery) {
        this.itemId = itemId;
        this.label = label;
        this.color = color;
        this.mastery = mastery;
    }

    public String itemId() { return itemId; }
    public String label() { return label; }
    public int color() { return color; }
    public int mastery() { return mastery; }
}
