/*
 * Keeps an editable copy of a SkinRpAppearance for the creator screens, indexed by Category. The
 * constructor seeds the fields from a valid source or from the default appearance. The style and
 * color getters read those fields, while cycleStyle, setColor and toggleDetail change them within
 * the SkinRpCatalog counts, and snapshot packs the current fields into a new SkinRpAppearance.
 * SKIN reads and writes the same skinTone field through both the style and the color methods, so
 * changing one changes the other.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpCatalog;

import java.util.LinkedHashSet;
import java.util.Set;

final class SkinRpCreatorDraft {
    enum Category {
        GENDER("gender"),
        SKIN("skin"),
        FACE("face"),
        EARS("ears"),
        EYES("eyes"),
        EYEBROWS("eyebrows"),
        HAIR("hair"),
        BEARD("beard"),
        DETAILS("details");

        private final String translationSuffix;

        Category(String translationSuffix) {
            this.translationSuffix = translationSuffix;
        }

        String translationKey() {
            // The suffix is appended to a fixed prefix, so HAIR gives
            // screen.renrenix_rp.skin_rp.category.hair.
            return "screen.renrenix_rp.skin_rp.category." + translationSuffix;
        }

        String translationSuffix() {
            return translationSuffix;
        }
    }

    /**
     * Kept as a string: styleValue reads "female" as index 1 and anything else as 0, and
     * cycleStyle writes back only "female" or "male".
     */
    private String gender;
    private int skinTone;
    private int face;
    private int earType;
    private int eyeShape;
    private int eyeColor;
    private int eyebrowShape;
    private int eyebrowColor;
    private int hairStyle;
    private int hairColor;
    private int beardStyle;
    private int beardColor;
    /**
     * Insertion-ordered ids of the selected details; toggleDetail refills this same set object
     * instead of replacing it.
     */
    private final LinkedHashSet<String> details;

    SkinRpCreatorDraft(SkinRpAppearance source) {
        // A null source or one that fails isValid falls back to the default appearance before any
        // field is copied.
        SkinRpAppearance appearance = source == null || !source.isValid()
            ? SkinRpAppearance.defaultAppearance()
            : source;
        gender = appearance.gender();
        skinTone = appearance.skinTone();
        face = appearance.face();
        earType = appearance.earType();
        eyeShape = appearance.eyeShape();
        eyeColor = appearance.eyeColor();
        eyebrowShape = appearance.eyebrowShape();
        eyebrowColor = appearance.eyebrowColor();
        hairStyle = appearance.hairStyle();
        hairColor = appearance.hairColor();
        beardStyle = appearance.beardStyle();
        beardColor = appearance.beardColor();
        details = new LinkedHashSet<>(appearance.details());
    }

    SkinRpAppearance snapshot() {
        return new SkinRpAppearance(
            gender,
            skinTone,
            face,
            earType,
            eyeShape,
            eyeColor,
            eyebrowShape,
            eyebrowColor,
            hairStyle,
            hairColor,
            beardStyle,
            beardColor,
            details
        );
    }

    /**
     * For DETAILS this is the number of selected details, not an index, and styleCount gives 0 for
     * it, so cycleStyle never changes the details.
     */
    int styleValue(Category category) {
        return switch (category) {
            case GENDER -> "female".equals(gender) ? 1 : 0;
            case SKIN -> skinTone;
            case FACE -> face;
            case EARS -> earType;
            case EYES -> eyeShape;
            case EYEBROWS -> eyebrowShape;
            case HAIR -> hairStyle;
            case BEARD -> beardStyle;
            case DETAILS -> details.size();
        };
    }

    int styleCount(Category category) {
        return switch (category) {
            case GENDER -> SkinRpCatalog.GENDERS.size();
            case SKIN -> SkinRpCatalog.SKIN_TONE_COUNT;
            case FACE -> SkinRpCatalog.FACE_COUNT;
            case EARS -> SkinRpCatalog.EAR_TYPE_COUNT;
            case EYES -> SkinRpCatalog.EYE_SHAPE_COUNT;
            case EYEBROWS -> SkinRpCatalog.EYEBROW_SHAPE_COUNT;
            case HAIR -> SkinRpCatalog.HAIR_STYLE_COUNT;
            case BEARD -> SkinRpCatalog.BEARD_STYLE_COUNT;
            case DETAILS -> 0;
        };
    }

    /**
     * Steps the index by delta and wraps with floorMod so negative steps wrap backward: with a
     * count of 5, index 0 and delta -1 give 4, and index 4 and delta 1 give 0. A count of zero or
     * less (DETAILS) or a zero delta changes nothing.
     */
    void cycleStyle(Category category, int delta) {
        int count = styleCount(category);
        if (count <= 0 || delta == 0) {
            return;
        }
        int next = Math.floorMod(styleValue(category) + delta, count);
        switch (category) {
            case GENDER -> gender = next == 1 ? "female" : "male";
            case SKIN -> skinTone = next;
            case FACE -> face = next;
            case EARS -> earType = next;
            case EYES -> eyeShape = next;
            case EYEBROWS -> eyebrowShape = next;
            case HAIR -> hairStyle = next;
            case BEARD -> beardStyle = next;
            default -> {
            }
        }
    }

    /**
     * Categories without a color give -1; colorId returns an empty string for them without
     * indexing a list, so the -1 never reaches a lookup.
     */
    int colorValue(Category category) {
        return switch (category) {
            case SKIN -> skinTone;
            case EYES -> eyeColor;
            case EYEBROWS -> eyebrowColor;
            case HAIR -> hairColor;
            case BEARD -> beardColor;
            default -> -1;
        };
    }

    /**
     * Uses the current index to look up the matching id list; cycleStyle only stores indices below
     * the catalog count, which keeps the indices it writes in range for these lookups.
     */
    String styleId(Category category) {
        int value = styleValue(category);
        return switch (category) {
            case GENDER -> SkinRpCatalog.GENDER_IDS.get(value);
            case SKIN -> SkinRpCatalog.SKIN_TONE_IDS.get(value);
            case FACE -> SkinRpCatalog.FACE_IDS.get(value);
            case EARS -> SkinRpCatalog.EAR_TYPE_IDS.get(value);
            case EYES -> SkinRpCatalog.EYE_SHAPE_IDS.get(value);
            case EYEBROWS -> SkinRpCatalog.EYEBROW_SHAPE_IDS.get(value);
            case HAIR -> SkinRpCatalog.HAIR_STYLE_IDS.get(value);
            case BEARD -> SkinRpCatalog.BEARD_STYLE_IDS.get(value);
            case DETAILS -> "";
        };
    }

    String colorId(Category category) {
        // With beardStyle 0 the beard has no color id, which matches colorCount returning 0 for
        // that case.
        if (category == Category.BEARD && beardStyle == 0) {
            return "";
        }
        int value = colorValue(category);
        return switch (category) {
            case SKIN -> SkinRpCatalog.SKIN_TONE_IDS.get(value);
            case EYES -> SkinRpCatalog.EYE_COLOR_IDS.get(value);
            case EYEBROWS -> SkinRpCatalog.EYEBROW_COLOR_IDS.get(value);
            case HAIR -> SkinRpCatalog.HAIR_COLOR_IDS.get(value);
            case BEARD -> SkinRpCatalog.BEARD_COLOR_IDS.get(value);
            default -> "";
        };
    }

    /**
     * A zero count makes setColor reject every value, so the beard color can't change while
     * beardStyle is 0; with any other beard style the full BEARD_COLOR_COUNT applies.
     */
    int colorCount(Category category) {
        return switch (category) {
            case SKIN -> SkinRpCatalog.SKIN_TONE_COUNT;
            case EYES -> SkinRpCatalog.EYE_COLOR_COUNT;
            case EYEBROWS -> SkinRpCatalog.EYEBROW_COLOR_COUNT;
            case HAIR -> SkinRpCatalog.HAIR_COLOR_COUNT;
            case BEARD -> beardStyle == 0 ? 0 : SkinRpCatalog.BEARD_COLOR_COUNT;
            default -> 0;
        };
    }

    void setColor(Category category, int value) {
        int count = colorCount(category);
        // Out-of-range values are silently dropped: with a count of 4, values 0 to 3 are stored
        // and -1 or 4 are ignored.
        if (value < 0 || value >= count) {
            return;
        }
        switch (category) {
            case SKIN -> skinTone = value;
            case EYES -> eyeColor = value;
            case EYEBROWS -> eyebrowColor = value;
            case HAIR -> hairColor = value;
            case BEARD -> beardColor = value;
            default -> {
            }
        }
    }

    Set<String> details() {
        // Set.copyOf gives an unmodifiable copy, so callers can't change the draft through it, and
        // its iteration order is not guaranteed to follow the order of selection.
        return Set.copyOf(details);
    }

    /**
     * Returns true only when the set changed. A null or unknown id is refused, and an id that is
     * already selected is simply removed.
     */
    boolean toggleDetail(String detail) {
        if (detail == null || !SkinRpCatalog.DETAILS.contains(detail)) {
            return false;
        }
        if (details.remove(detail)) {
            return true;
        }
        // The candidate is a copy, so a refused addition leaves the selected details untouched.
        LinkedHashSet<String> candidate = new LinkedHashSet<>(details);
        // Choosing any of one side's three eye details drops the whole group for that side before
        // the new id is added, so adding eyepatch_left removes eye_left_closed and
        // eye_left_damaged.
        removeEyeConflict(candidate, detail,
            "eye_left_closed", "eye_left_damaged", "eyepatch_left");
        removeEyeConflict(candidate, detail,
            "eye_right_closed", "eye_right_damaged", "eyepatch_right");
        // The size is counted after conflicts are removed. With eight details including
        // eye_left_closed, adding eyepatch_left brings the count down to seven and is accepted,
        // while an unrelated extra detail is refused.
        if (candidate.size() >= 8) {
            return false;
        }
        candidate.add(detail);
        details.clear();
        details.addAll(candidate);
        return true;
    }

    private static void removeEyeConflict(Set<String> values,
                                          String selected,
                                          String first,
                                          String second,
                                          String third) {
        // Removes all three ids only when selected is one of them; otherwise values is left
        // unchanged.
        if (!selected.equals(first) && !selected.equals(second) && !selected.equals(third)) {
            return;
        }
        values.remove(first);
        values.remove(second);
        values.remove(third);
    }
}
