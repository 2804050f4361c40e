/*
 * Defines the fixed set of profile picture ids a player may choose, plus the NONE sentinel, and
 * checks incoming ids against that set. isAllowed rejects null, overlong and unknown ids.
 * validatedOrEmpty and translationKey turn any rejected id into an empty string, so a key is never
 * built from an unchecked id.
 */
package fr.renrenix.rp.profile;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ProfilePictureCatalog {
    public static final int MAX_ID_LENGTH = 32;
    public static final String NONE = "none";

    public static final String LIBRARY_BOOK = "library_book";
    public static final String CRYSTAL_BALL = "crystal_ball";
    public static final String GRIMOIRE = "grimoire";
    public static final String DIVINE_LIGHT = "divine_light";
    public static final String SWORD = "sword";
    public static final String FLEUR_DE_LYS = "fleur_de_lys";
    public static final String ALCHEMY_POTION = "alchemy_potion";
    public static final String ROYAL_SHIELD = "royal_shield";
    public static final String CROWN = "crown";
    public static final String QUILL_SCROLL = "quill_scroll";
    public static final String TANKARD = "tankard";
    public static final String CRESCENT_MOON = "crescent_moon";

    /**
     * This is the ordered list of selectable pictures. NONE is not in it, although ALLOWED accepts
     * NONE.
     */
    public static final List<String> IDS = List.of(
            LIBRARY_BOOK,
            CRYSTAL_BALL,
            GRIMOIRE,
            DIVINE_LIGHT,
            SWORD,
            FLEUR_DE_LYS,
            ALCHEMY_POTION,
            ROYAL_SHIELD,
            CROWN,
            QUILL_SCROLL,
            TANKARD,
            CRESCENT_MOON
    );

    private static final Set<String> ALLOWED;

    static {
        var ids = new LinkedHashSet<>(IDS);
        ids.add(NONE);
        // Set.copyOf returns an unmodifiable set but drops the insertion order; only membership is
        // used.
        ALLOWED = Set.copyOf(ids);
    }

    private ProfilePictureCatalog() {
    }

    public static boolean isAllowed(String id) {
        // The null test runs before length() is called. Every catalog id is at most 32 characters,
        // so the length check only turns away long input before the set lookup.
        return id != null && id.length() <= MAX_ID_LENGTH && ALLOWED.contains(id);
    }

    public static String validatedOrEmpty(String id) {
        return isAllowed(id) ? id : "";
    }

    public static String translationKey(String id) {
        // A rejected id yields "screen.renrenix_rp.profile_picture." with nothing after the final
        // dot.
        return "screen.renrenix_rp.profile_picture." + validatedOrEmpty(id);
    }
}
