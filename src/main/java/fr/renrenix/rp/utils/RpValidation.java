/*
 * Checks and normalizes player-entered roleplay values: names, titles, descriptions, optional
 * extra information and ages, plus length limits for other text. Validators trim before measuring,
 * so lengths count UTF-16 units of the trimmed text. Free text with line breaks must go through
 * normalizeText before isCleanText can accept it.
 */
package fr.renrenix.rp.utils;

import java.text.Normalizer;
import java.util.regex.Pattern;

public final class RpValidation {
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_TITLE_LENGTH = 48;
    public static final int MAX_DESCRIPTION_LENGTH = 256;
    public static final int MAX_ADDITIONAL_INFO_LENGTH = 256;
    public static final int MAX_CHAT_LENGTH = 256;
    public static final int MIN_RP_AGE = 16;
    public static final int MAX_RP_AGE = 80;
    public static final int DEFAULT_RP_AGE = 18;

    /**
     * A letter first, then at most 31 letters, straight or curly apostrophes, spaces or hyphens,
     * so a match is at most 32 chars: "Jean-Luc" passes, while "1Jean" and "Anne." fail.
     */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("\\p{L}[\\p{L}'’ -]{0,31}");
    /**
     * Accepts one or more characters outside the Unicode \p{C} group, which covers control
     * characters, and other than §. Raw tabs and line breaks are \p{C}, so they fail here.
     */
    private static final Pattern CLEAN_TEXT_PATTERN =
            Pattern.compile("[^\\p{C}§]+");
    /**
     * \p{Z} adds separators that \s misses, such as the non-breaking space, so each mixed run
     * collapses to one space.
     */
    private static final Pattern UNICODE_WHITESPACE_PATTERN =
            Pattern.compile("[\\s\\p{Z}]+");

    private RpValidation() {
    }

    public static boolean isValidName(String value) {
        String clean = normalizeName(value);
        return !clean.isBlank() && clean.length() <= MAX_NAME_LENGTH && NAME_PATTERN.matcher(clean).matches();
    }

    /**
     * Normalise une saisie en forme Unicode NFC et retire les espaces en début et en fin.
     */
    public static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFC).trim();
    }

    public static boolean isValidDescription(String value) {
        return isCleanText(value, MAX_DESCRIPTION_LENGTH);
    }

    public static boolean isValidAdditionalInformation(String value) {
        // Blank input is accepted because the field is optional; otherwise the collapsed text must
        // pass the clean-text check.
        String clean = normalizeText(value);
        return clean.isBlank() || isCleanText(clean, MAX_ADDITIONAL_INFO_LENGTH);
    }

    public static boolean isValidTitle(String value) {
        return isCleanText(value, MAX_TITLE_LENGTH);
    }

    public static boolean isValidAge(int age) {
        return age >= MIN_RP_AGE && age <= MAX_RP_AGE;
    }

    /**
     * Vérifie un texte affichable en refusant les caractères de contrôle Unicode
     * ainsi que le symbole de couleur Minecraft.
     */
    public static boolean isCleanText(String value, int maxLength) {
        if (value == null) {
            return false;
        }
        String clean = value.trim();
        return !clean.isBlank() && clean.length() <= maxLength && CLEAN_TEXT_PATTERN.matcher(clean).matches();
    }

    public static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        // trim("  abcdef ", 3) gives "abc"; null gives an empty string.
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * Prépare un texte libre avant validation : normalisation Unicode, retours à la
     * ligne remplacés par des espaces et séparateurs horizontaux compacts.
     */
    public static String normalizeText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ');
        // "a \r\n\tb " becomes "a b".
        return UNICODE_WHITESPACE_PATTERN.matcher(normalized).replaceAll(" ").trim();
    }
}
