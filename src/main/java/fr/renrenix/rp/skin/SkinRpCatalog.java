/*
 * Defines the allowed ids for each appearance field, the counts derived from them, the detail
 * limits and the accepted protocol versions. SkinRpAppearance.isValid checks its integer fields
 * only against the *_COUNT sizes computed here, and its details only against DETAILS. Editing a
 * list therefore directly changes which appearances validate and which encoded appearances
 * SkinRpCodec.read accepts.
 */
package fr.renrenix.rp.skin;

import java.util.List;
import java.util.Set;

/** Shared client/server catalogue of RP Skin appearance ids. */
public final class SkinRpCatalog {
    /**
     * This is the version SkinRpCodec.write always emits, and its stream includes the ear type
     * field.
     */
    public static final int PROTOCOL_VERSION = 2;
    /**
     * Still accepted on read. Its stream carries no ear type, which is read as 0.
     */
    public static final int LEGACY_PROTOCOL_VERSION = 1;
    public static final int DATA_VERSION = 2;
    public static final String MODEL_CLASSIC = "classic";
    public static final int TEXTURE_SIZE = 64;

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    public static final List<String> GENDER_IDS = List.of(GENDER_MALE, GENDER_FEMALE);

    public static final List<String> SKIN_TONE_IDS = List.of(
            "very_light", "light", "light_matte", "matte",
            "dark_matte", "dark", "very_dark"
    );
    public static final List<String> FACE_IDS = List.of(
            "soft", "fine", "square", "rugged",
            "marked", "noble", "severe", "tired"
    );
    /** Indice 0 : oreille standard. */
    public static final List<String> EAR_TYPE_IDS = List.of(
            "standard", "small", "round", "pointed", "long"
    );
    public static final List<String> EYE_SHAPE_IDS = List.of("round", "narrow", "tired", "piercing");
    public static final List<String> EYE_COLOR_IDS = List.of(
            "brown", "dark_brown", "hazel", "blue", "light_blue", "green",
            "green_grey", "grey", "amber", "sea_green"
    );
    public static final List<String> EYEBROW_SHAPE_IDS = List.of(
            "thin", "thick", "arched", "severe", "straight", "soft_arch",
            "high_arch", "short", "downward", "asymmetric"
    );
    public static final List<String> EYEBROW_COLOR_IDS = List.of(
            "very_light_blond", "blond", "dark_blond", "chestnut", "brown",
            "dark_brown", "black", "red", "auburn", "grey"
    );
    public static final List<String> HAIR_STYLE_IDS = List.of(
            "shaved", "very_short", "cropped", "short_fringe", "swept_back",
            "medium_wavy", "long_straight", "long_wavy", "ponytail", "braids",
            "noble", "wild"
    );
    public static final List<String> HAIR_COLOR_IDS = List.of(
            "very_light_blond", "blond", "dark_blond", "chestnut", "brown",
            "dark_brown", "black", "red", "auburn", "grey", "white"
    );
    public static final List<String> BEARD_STYLE_IDS = List.of(
            "none", "stubble", "few_days", "moustache", "goatee",
            "moustache_goatee", "sideburns", "short", "full", "long"
    );
    /** Beard colours share the hair colour palette. */
    public static final List<String> BEARD_COLOR_IDS = HAIR_COLOR_IDS;

    /**
     * Set view of GENDER_IDS, used for the membership check in isValid.
     */
    public static final Set<String> GENDERS = Set.copyOf(GENDER_IDS);
    /**
     * Each count follows its list size: 7 skin tones and 8 faces, then 5 ear types, 4 eye shapes
     * and 10 eye colours. Eyebrow shapes and eyebrow colours have 10 each, hair styles 12, hair
     * and beard colours 11, and beard styles 10. Appending an id widens the accepted range by one.
     */
    public static final int SKIN_TONE_COUNT = SKIN_TONE_IDS.size();
    public static final int FACE_COUNT = FACE_IDS.size();
    public static final int EAR_TYPE_COUNT = EAR_TYPE_IDS.size();
    public static final int EYE_SHAPE_COUNT = EYE_SHAPE_IDS.size();
    public static final int EYE_COLOR_COUNT = EYE_COLOR_IDS.size();
    public static final int EYEBROW_SHAPE_COUNT = EYEBROW_SHAPE_IDS.size();
    public static final int EYEBROW_COLOR_COUNT = EYEBROW_COLOR_IDS.size();
    public static final int HAIR_STYLE_COUNT = HAIR_STYLE_IDS.size();
    public static final int HAIR_COLOR_COUNT = HAIR_COLOR_IDS.size();
    public static final int BEARD_STYLE_COUNT = BEARD_STYLE_IDS.size();
    /**
     * Always equal to HAIR_COLOR_COUNT, because both lists are the same object.
     */
    public static final int BEARD_COLOR_COUNT = BEARD_COLOR_IDS.size();

    /**
     * At most 8 distinct details per appearance, chosen from the 25 ids in DETAIL_IDS.
     */
    public static final int MAX_DETAILS = 8;
    /**
     * This length cap is applied to each detail string by the codec on write and read, and again
     * in isValid.
     */
    public static final int MAX_DETAIL_ID_LENGTH = 32;
    public static final List<String> DETAIL_IDS = List.of(
            "scar_small", "scar_cheek_left", "scar_cheek_right", "scar_forehead",
            "scar_nose", "scar_mouth", "scar_large", "eye_left_closed", "eye_right_closed",
            "eye_left_damaged", "eye_right_damaged", "eyepatch_left", "eyepatch_right",
            "freckles", "beauty_mark", "wrinkles_light", "wrinkles_medium",
            "wrinkles_heavy", "dark_circles_light", "dark_circles_medium",
            "dark_circles_heavy", "burn_small", "burn_large", "claw_marks", "old_wound"
    );
    public static final Set<String> DETAILS = Set.copyOf(DETAIL_IDS);

    public static final List<String> LAYER_ORDER = List.of(
            "skin/base", "faces", "details/skin", "eyes", "details/eyes",
            "eyebrows", "hair", "beards", "details/accessories"
    );

    private SkinRpCatalog() {
    }

    /**
     * Half-open range check. With count 7, values 0 to 6 pass and -1 or 7 fail; a count of 0
     * rejects every value.
     */
    public static boolean inRange(int value, int count) {
        return value >= 0 && value < count;
    }

    /**
     * Only versions 1 and 2 are accepted; any other version makes SkinRpCodec.read return empty.
     */
    public static boolean isSupportedProtocolVersion(int version) {
        return version == LEGACY_PROTOCOL_VERSION || version == PROTOCOL_VERSION;
    }
}
