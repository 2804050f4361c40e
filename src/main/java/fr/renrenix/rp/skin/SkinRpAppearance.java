/*
 * Holds one player's chosen appearance as catalogue indices plus a set of detail ids, and decides
 * whether that choice is allowed. Construction never rejects values. isValid checks each index
 * against the SkinRpCatalog counts, checks each detail id against its detail set, and enforces
 * per-eye exclusions. validated combines construction and that check into an Optional. The
 * twelve-argument constructor and validated overload take the form without an ear type and fill in
 * index 0.
 */
package fr.renrenix.rp.skin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/** Immutable projection of a player's RP Skin appearance. */
public record SkinRpAppearance(String gender,
                                      int skinTone,
                                      int face,
                                      int earType,
                                      int eyeShape,
                                      int eyeColor,
                                      int eyebrowShape,
                                      int eyebrowColor,
                                      int hairStyle,
                                      int hairColor,
                                      int beardStyle,
                                      int beardColor,
                                      Set<String> details) {
    /**
     * A null set becomes an empty one. Otherwise the set is copied in its iteration order and
     * wrapped read-only, so later changes to the caller's set do not reach this record. Null
     * elements are kept here and are rejected later by isValid.
     */
    public SkinRpAppearance {
        details = details == null
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(details));
    }

    /** Constructeur v1 conservé : ajoute explicitement l'oreille standard. */
    public SkinRpAppearance(String gender,
                                      int skinTone,
                                      int face,
                                      int eyeShape,
                                      int eyeColor,
                                      int eyebrowShape,
                                      int eyebrowColor,
                                      int hairStyle,
                                      int hairColor,
                                      int beardStyle,
                                      int beardColor,
                                      Set<String> details) {
        // Ear type 0 is "standard", the first entry of EAR_TYPE_IDS.
        this(gender, skinTone, face, 0, eyeShape, eyeColor, eyebrowShape,
                eyebrowColor, hairStyle, hairColor, beardStyle, beardColor, details);
    }

    /**
     * Returns empty instead of throwing for an out-of-range index, an unknown or conflicting
     * detail, or too many details. A null details set counts as empty.
     */
    public static Optional<SkinRpAppearance> validated(String gender,
                                                        int skinTone,
                                                        int face,
                                                        int earType,
                                                        int eyeShape,
                                                        int eyeColor,
                                                        int eyebrowShape,
                                                        int eyebrowColor,
                                                        int hairStyle,
                                                        int hairColor,
                                                        int beardStyle,
                                                        int beardColor,
                                                        Set<String> details) {
        SkinRpAppearance value = new SkinRpAppearance(gender, skinTone, face, earType, eyeShape,
                eyeColor, eyebrowShape, eyebrowColor, hairStyle, hairColor,
                beardStyle, beardColor, details);
        return value.isValid() ? Optional.of(value) : Optional.empty();
    }

    /** Compatibilité v1 : utilise l'oreille standard. */
    public static Optional<SkinRpAppearance> validated(String gender,
                                                        int skinTone,
                                                        int face,
                                                        int eyeShape,
                                                        int eyeColor,
                                                        int eyebrowShape,
                                                        int eyebrowColor,
                                                        int hairStyle,
                                                        int hairColor,
                                                        int beardStyle,
                                                        int beardColor,
                                                        Set<String> details) {
        return validated(gender, skinTone, face, 0, eyeShape, eyeColor, eyebrowShape,
                eyebrowColor, hairStyle, hairColor, beardStyle, beardColor, details);
    }

    /**
     * Each index must satisfy 0 <= value < count from SkinRpCatalog. For example, hairStyle 12
     * fails because HAIR_STYLE_COUNT is 12, while 11 ("wild") passes. The gender must be one of
     * the catalogue gender ids.
     */
    public boolean isValid() {
        if (!SkinRpCatalog.GENDERS.contains(gender)
                || !SkinRpCatalog.inRange(skinTone, SkinRpCatalog.SKIN_TONE_COUNT)
                || !SkinRpCatalog.inRange(face, SkinRpCatalog.FACE_COUNT)
                || !SkinRpCatalog.inRange(earType, SkinRpCatalog.EAR_TYPE_COUNT)
                || !SkinRpCatalog.inRange(eyeShape, SkinRpCatalog.EYE_SHAPE_COUNT)
                || !SkinRpCatalog.inRange(eyeColor, SkinRpCatalog.EYE_COLOR_COUNT)
                || !SkinRpCatalog.inRange(eyebrowShape, SkinRpCatalog.EYEBROW_SHAPE_COUNT)
                || !SkinRpCatalog.inRange(eyebrowColor, SkinRpCatalog.EYEBROW_COLOR_COUNT)
                || !SkinRpCatalog.inRange(hairStyle, SkinRpCatalog.HAIR_STYLE_COUNT)
                || !SkinRpCatalog.inRange(hairColor, SkinRpCatalog.HAIR_COLOR_COUNT)
                || !SkinRpCatalog.inRange(beardStyle, SkinRpCatalog.BEARD_STYLE_COUNT)
                || !SkinRpCatalog.inRange(beardColor, SkinRpCatalog.BEARD_COLOR_COUNT)
                || details.size() > SkinRpCatalog.MAX_DETAILS) {
            return false;
        }
        // Each detail must be non-null, at most MAX_DETAIL_ID_LENGTH characters long and present
        // in SkinRpCatalog.DETAILS.
        for (String detail : details) {
            if (detail == null || detail.length() > SkinRpCatalog.MAX_DETAIL_ID_LENGTH
                    || !SkinRpCatalog.DETAILS.contains(detail)) {
                return false;
            }
        }
        // Each eye may be at most one of closed, damaged or patched. For example,
        // {"eye_left_closed", "eyepatch_left"} is rejected, while {"eye_left_closed",
        // "eyepatch_right"} passes.
        return !conflicts(details, "eye_left_closed", "eye_left_damaged", "eyepatch_left")
                && !conflicts(details, "eye_right_closed", "eye_right_damaged", "eyepatch_right");
    }

    /**
     * Counts how many of the three ids are present and reports a conflict for two or three.
     */
    private static boolean conflicts(Set<String> values, String first, String second, String third) {
        int selected = (values.contains(first) ? 1 : 0)
                + (values.contains(second) ? 1 : 0)
                + (values.contains(third) ? 1 : 0);
        return selected > 1;
    }

    /**
     * The positional values map to: male, "light_matte" skin, "soft" face, "standard" ears and
     * "round" "brown" eyes. They continue with "thin" "brown" eyebrows, "very_short" "brown" hair,
     * beard style "none" with "brown" beard colour, and no details. Every index lies inside its
     * catalogue range, so the result passes isValid.
     */
    public static SkinRpAppearance defaultAppearance() {
        return new SkinRpAppearance(SkinRpCatalog.GENDER_MALE, 2, 0, 0, 0, 0, 0, 4, 1, 4, 0, 4, Set.of());
    }
}
