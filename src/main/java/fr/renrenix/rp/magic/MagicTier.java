/*
 * Defines the five magic tiers, each with an id, a French label, maximum mana, spell slots, a
 * required progress value and a class_124 colour constant, and ranks them by their position in
 * RANKS.
 */
package fr.renrenix.rp.magic;

public enum MagicTier {
    NOVICE("novice", "Novice", 200, 3, 90, net.minecraft.class_124.field_1080),
    APPRENTI("apprenti", "Apprenti", 320, 4, 180, net.minecraft.class_124.field_1060),
    ADEPTE("adepte", "Adepte", 520, 5, 320, net.minecraft.class_124.field_1075),
    MAITRE("maitre", "Maître", 800, 6, 520, net.minecraft.class_124.field_1065),
    ARCHIMAGE("archimage", "Archimage", 1300, 6, 0, net.minecraft.class_124.field_1076);

    /**
     * IDS and RANKS list the tiers in the same order; progressionRank and next read RANKS, not
     * ordinal.
     */
    public static final java.util.List<String> IDS = java.util.List.of("novice", "apprenti", "adepte", "maitre", "archimage");
    public static final java.util.List<MagicTier> RANKS = java.util.List.of(NOVICE, APPRENTI, ADEPTE, MAITRE, ARCHIMAGE);

    private final String id;
    private final String displayName;
    private final int maxMana;
    private final int spellSlots;
    private final int progressRequired;
    private final net.minecraft.class_124 color;

    public MagicTier canonical() { return this; }

    MagicTier(String id, String displayName, int maxMana, int spellSlots, int progressRequired, net.minecraft.class_124 color) {
        this.id = id; this.displayName = displayName; this.maxMana = maxMana;
        this.spellSlots = spellSlots; this.progressRequired = progressRequired; this.color = color;
    }

    /**
     * Case-insensitive but not trimmed: "ADEPTE" gives ADEPTE, while null, blank, " adepte" or an
     * unknown id all give NOVICE.
     */
    public static MagicTier byId(String id) {
        if (id == null || id.isBlank()) return NOVICE;
        String normalized = id.toLowerCase(java.util.Locale.ROOT);
        for (MagicTier tier : values()) if (tier.id.equals(normalized)) return tier;
        return NOVICE;
    }

    public int progressionRank() { return RANKS.indexOf(canonical()); }
    /**
     * The top tier has no successor, so ARCHIMAGE.next() returns ARCHIMAGE, while MAITRE.next()
     * gives ARCHIMAGE.
     */
    public MagicTier next() {
        int next = RANKS.indexOf(canonical()) + 1;
        return next >= RANKS.size() ? this : RANKS.get(next);
    }
    /**
     * Compares ranks: ADEPTE (2) can cast APPRENTI (1) or ADEPTE spells, but not MAITRE (3)
     * spells.
     */
    public boolean canCast(MagicTier required) { return progressionRank() >= required.progressionRank(); }
    public String id() { return id; }
    public String displayName() { return displayName; }
    public int maxMana() { return maxMana; }
    public int spellSlots() { return spellSlots; }
    public int progressRequired() { return progressRequired; }
    /**
     * True only for the two highest tiers.
     */
    public boolean isIndestructible() { return this == MAITRE || this == ARCHIMAGE; }
    public net.minecraft.class_124 color() { return color; }
}
