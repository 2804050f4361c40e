/*
 * Rewrites a text run according to the element's computed text-transform value, which is read with
 * a "none" default, trimmed and lowercased. uppercase and lowercase use root-locale case mapping,
 * and capitalize upper-cases the first letter or digit of each word. Any other mode returns the
 * text unchanged, with null text treated as empty.
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.Locale;
import java.util.Objects;

/**
 * Applies finite CSS text-transform policies.
 */
public final class CssTextTransform {
    private CssTextTransform() {
    }

    public static String apply(String raw, ComputedStyle style) {
        String value = Objects.requireNonNullElse(raw, "");
        String mode = Objects.requireNonNull(style, "style")
                .value("text-transform", "none")
                .trim()
                .toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "uppercase" -> value.toUpperCase(Locale.ROOT);
            case "lowercase" -> value.toLowerCase(Locale.ROOT);
            case "capitalize" -> capitalize(value);
            default -> value;
        };
    }

    /**
     * A word starts after any code point that is not a letter or digit, so "it's a-b" becomes
     * "It'S A-B". Only that first code point changes; the rest keep their case. Uppercasing
     * through a String allows a longer result, such as ß becoming SS.
     */
    private static String capitalize(String value) {
        StringBuilder transformed = new StringBuilder(value.length());
        boolean wordStart = true;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isLetterOrDigit(codePoint)) {
                if (wordStart) {
                    transformed.append(new String(Character.toChars(codePoint))
                            .toUpperCase(Locale.ROOT));
                } else {
                    transformed.appendCodePoint(codePoint);
                }
                wordStart = false;
            } else {
                transformed.appendCodePoint(codePoint);
                wordStart = true;
            }
        }
        return transformed.toString();
    }
}
