/*
 * Lists the spirit kinds, each with a lowercase id, a display name and a hex RGB color. ANCESTRAL
 * is left out of the selectable list. Cycling, parsing and ordinal lookup therefore never produce
 * it, except through a raw ordinal, and they fall back to HEALING or empty.
 */
package fr.renrenix.rp.jobs.shaman;

import java.util.Locale;
import java.util.Optional;

public enum ShamanSpiritType {
    HEALING("soin", "Esprit de soin", 0x79E6B0),
    FIRE("feu", "Esprit de feu", 0xFF7043),
    WATER("eau", "Esprit d'eau", 0x55B6FF),
    EARTH("terre", "Esprit de terre", 0xA98255),
    LIGHTNING("foudre", "Esprit de foudre", 0xA596FF),
    ANCESTRAL("ancestral", "Esprit ancestral", 0xD59BFF),
    ETHER("ether", "Esprit du Premier Lien", 0xDCE1E8);

    private final String id;
    private final String displayName;
    private final int color;

    ShamanSpiritType(String id, String displayName, int color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int color() {
        return color;
    }

    public boolean isSelectable() {
        return this != ANCESTRAL;
    }

    /**
     * Cycles in selectableValues order and wraps from ETHER back to HEALING. ANCESTRAL is not in
     * the list, so the loop finds no match and it gets HEALING.
     */
    public ShamanSpiritType nextSelectable() {
        ShamanSpiritType[] options = selectableValues();
        for (int i = 0; i < options.length; i++) {
            if (options[i] == this) {
                return options[(i + 1) % options.length];
            }
        }
        return HEALING;
    }

    /**
     * A fresh array is built on each call, so a caller that modifies it affects no one else. Its
     * order defines the cycle order.
     */
    public static ShamanSpiritType[] selectableValues() {
        return new ShamanSpiritType[] {HEALING, FIRE, WATER, EARTH, LIGHTNING, ETHER};
    }

    /**
     * Input is trimmed and lowercased with ROOT, then English aliases, "glace", "éther" and
     * "aether" are rewritten to ids. Only selectable types are searched, so "ancestral" gives
     * empty, as do null and unknown text.
     */
    public static Optional<ShamanSpiritType> parseSelectable(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("glace")) {
            normalized = WATER.id;
        } else if (normalized.equals("heal") || normalized.equals("healing")) {
            normalized = HEALING.id;
        } else if (normalized.equals("lightning")) {
            normalized = LIGHTNING.id;
        } else if (normalized.equals("earth")) {
            normalized = EARTH.id;
        } else if (normalized.equals("fire")) {
            normalized = FIRE.id;
        } else if (normalized.equals("water")) {
            normalized = WATER.id;
        } else if (normalized.equals("éther") || normalized.equals("aether")) {
            normalized = ETHER.id;
        }
        for (ShamanSpiritType type : selectableValues()) {
            if (type.id.equals(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * An ordinal outside the constant range, such as -1 or 7, gives HEALING instead of throwing.
     * Reordering the constants changes how stored ordinals decode.
     */
    public static ShamanSpiritType fromTrackedOrdinal(int ordinal) {
        ShamanSpiritType[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : HEALING;
    }
}
