package fr.renrenix.rp.commands;

import java.util.Locale;
import java.util.Set;

/**
 * Makes values from other mods and from players safe to show in staff chat: formatting codes and
 * control characters are removed, lengths are capped, and metadata that looks like a secret is
 * masked. Blank values show as "?".
 */
final class InspectionSanitizer {
    private static final int MAX_TEXT = 64;
    private static final int MAX_IDENTIFIER = 96;
    private static final int MAX_DETAIL = 160;
    private static final int MAX_METADATA_KEY = 48;
    private static final int MAX_METADATA_VALUE = 96;
    /** Digests are shortened to this many characters. */
    private static final int DIGEST_PREFIX = 12;
    private static final Set<String> SECRET_WORDS = Set.of("token", "secret", "password", "signature", "otp");

    private InspectionSanitizer() {
    }

    /** Free text such as a player name. */
    static String text(String value) {
        return clean(value, MAX_TEXT);
    }

    /** Only a-z, 0-9 and _ . : / - are kept, lower-cased. */
    static String identifier(String value) {
        if (value == null) return "?";
        StringBuilder kept = new StringBuilder();
        for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "_.:/-".indexOf(c) >= 0) kept.append(c);
        }
        return cap(kept.toString(), MAX_IDENTIFIER);
    }

    static String detail(String value) {
        return clean(value, MAX_DETAIL);
    }

    static String metadataKey(String key) {
        return cap(identifier(key), MAX_METADATA_KEY);
    }

    /**
     * A key naming a secret hides its value; a digest shows only its first 12 characters.
     */
    static String metadataValue(String key, String value) {
        String cleanKey = key == null ? "" : key.toLowerCase(Locale.ROOT);
        for (String word : SECRET_WORDS) {
            if (cleanKey.contains(word)) return "[masqué]";
        }
        String cleanValue = clean(value, MAX_METADATA_VALUE);
        if ((cleanKey.endsWith(".data") || cleanKey.contains("digest")) && cleanValue.length() > DIGEST_PREFIX) {
            return cleanValue.substring(0, DIGEST_PREFIX) + "…";
        }
        return cleanValue;
    }

    private static String clean(String value, int maximum) {
        if (value == null) return "?";
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // '§' starts a formatting code: it and the following character are dropped.
            if (c == '\u00A7') {
                i++;
                continue;
            }
            kept.append(Character.isISOControl(c) || Character.isWhitespace(c) ? ' ' : c);
        }
        return cap(kept.toString().trim().replaceAll(" +", " "), maximum);
    }

    private static String cap(String value, int maximum) {
        if (value.isEmpty()) return "?";
        return value.length() <= maximum ? value : value.substring(0, maximum - 1) + "…";
    }
}
