/*
 * Parses CSS color strings into packed ARGB ints and scales alpha. parse trims and lowercases the
 * input and checks a fixed table of names. It then handles #hex in 3, 4, 6 or 8 digits and
 * rgb()/rgba() with comma-separated arguments. Anything else, including malformed numbers, returns
 * the caller's fallback, so callers can detect a failure by parsing twice with different
 * fallbacks.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class CssColor {
    /**
     * Named colors map straight to ARGB; transparent has zero alpha and every other entry is
     * opaque.
     */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("transparent", 0x00000000), Map.entry("black", 0xFF000000), Map.entry("white", 0xFFFFFFFF),
            Map.entry("red", 0xFFFF0000), Map.entry("green", 0xFF008000), Map.entry("blue", 0xFF0000FF),
            Map.entry("yellow", 0xFFFFFF00), Map.entry("gray", 0xFF808080), Map.entry("grey", 0xFF808080));

    private CssColor() {
        // Utility class.
    }

    /**
     * Any NumberFormatException from the helpers, such as a bad hex digit or channel, becomes the
     * fallback instead of propagating.
     */
    public static int parse(String value, int fallback) {
        String clean = Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return fallback;
        Integer named = NAMED.get(clean);
        if (named != null) return named;
        try {
            if (clean.startsWith("#")) return parseHex(clean.substring(1), fallback);
            if (clean.startsWith("rgba(") && clean.endsWith(")")) {
                return parseFunction(clean.substring(5, clean.length() - 1), true, fallback);
            }
            if (clean.startsWith("rgb(") && clean.endsWith(")")) {
                return parseFunction(clean.substring(4, clean.length() - 1), false, fallback);
            }
        } catch (NumberFormatException ignored) {
            return fallback;
        }
        return fallback;
    }

    /**
     * Applies a clamped opacity multiplier to the alpha component while preserving RGB.
     */
    public static int multiplyAlpha(int argb, double opacity) {
        double clean = Math.max(0.0, Math.min(1.0, opacity));
        // For example, alpha 255 with opacity 0.65 gives round(165.75) = 166, and the RGB bits
        // stay unchanged.
        int alpha = (int) Math.round((argb >>> 24) * clean);
        return (alpha << 24) | (argb & 0x00_FF_FF_FF);
    }

    private static int parseHex(String hex, int fallback) {
        return switch (hex.length()) {
            // Short forms double each digit, so "#abc" becomes 0xFFAABBCC. The 4-digit form takes
            // its last digit as alpha.
            case 3 -> 0xFF000000 | (duplicate(hex.charAt(0)) << 16) | (duplicate(hex.charAt(1)) << 8)
                    | duplicate(hex.charAt(2));
            case 4 -> (duplicate(hex.charAt(3)) << 24) | (duplicate(hex.charAt(0)) << 16)
                    | (duplicate(hex.charAt(1)) << 8) | duplicate(hex.charAt(2));
            case 6 -> 0xFF000000 | Integer.parseInt(hex, 16);
            // Eight digits are read as RRGGBBAA, so alpha moves from the low byte to the top. A
            // long is used because the value can exceed Integer.MAX_VALUE.
            case 8 -> {
                long rgba = Long.parseLong(hex, 16);
                int red = (int) (rgba >>> 24) & 0xFF;
                int green = (int) (rgba >>> 16) & 0xFF;
                int blue = (int) (rgba >>> 8) & 0xFF;
                int alpha = (int) rgba & 0xFF;
                yield (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
            default -> fallback;
        };
    }

    private static int parseFunction(String arguments, boolean alphaPresent, int fallback) {
        // Arguments must be separated by commas, with optional spaces around them; space-separated
        // syntax fails the count check.
        String[] parts = arguments.split("\\s*,\\s*");
        if (parts.length != (alphaPresent ? 4 : 3)) return fallback;
        int red = channel(parts[0]);
        int green = channel(parts[1]);
        int blue = channel(parts[2]);
        int alpha = alphaPresent ? alpha(parts[3]) : 255;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static int channel(String value) {
        if (value.endsWith("%")) {
            // Percent channels scale by 2.55 and every channel is clamped to 0–255. So "50%" gives
            // round(127.5) = 128 and "300" gives 255.
            return clamp((int) Math.round(Double.parseDouble(value.substring(0, value.length() - 1)) * 2.55));
        }
        return clamp((int) Math.round(Double.parseDouble(value)));
    }

    private static int alpha(String value) {
        if (value.endsWith("%")) return channel(value);
        double parsed = Double.parseDouble(value);
        // Values up to 1.0 are fractions and larger ones are raw bytes, so "0.5" and "128" both
        // give 128, and "1" means fully opaque.
        return parsed <= 1.0 ? clamp((int) Math.round(parsed * 255.0)) : clamp((int) Math.round(parsed));
    }

    private static int duplicate(char value) {
        int nibble = Character.digit(value, 16);
        if (nibble < 0) throw new NumberFormatException("invalid hex digit");
        // Multiplying a nibble by 17 repeats it, so 'a' (10) gives 170, which is 0xAA.
        return nibble * 17;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
