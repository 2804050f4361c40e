/*
 * Holds the theme as a fixed map from token name to CSS value text and converts entries on demand:
 * value looks a name up and rejects unknown names, color parses the text through CssColor, and
 * pixels turns a px value into an int. Map.ofEntries builds an unmodifiable map and throws at
 * class initialisation if a key is repeated, so values() can return the map itself. Both color and
 * pixels go through value, so an unknown name always fails with the same IllegalArgumentException
 * before any parsing.
 */
package fr.renrenix.rp.client.ui.theme;

import fr.renrenix.rp.client.ui.engine.render.CssColor;

import java.util.Map;

/** Named Renrenix UI theme values. */
public final class RenrenixUiTokens {
    private RenrenixUiTokens() {
    }

    /**
     * Values stay raw CSS text: colors mix hex and rgba forms, sizes carry px, durations carry ms,
     * opacities and multipliers are bare numbers, and shadows and the font family are composite
     * strings. Only tokens whose whole value is a px length suit pixels(), and only color tokens
     * suit color(). Several names share one value, such as radius-md and radius-lg at 14px or
     * success and rarity-advanced at the same green, so changing one does not change the other.
     */
    private static final java.util.Map<String, String> VALUES = java.util.Map.ofEntries(
        java.util.Map.entry("accent", "#d9ae45"),
        java.util.Map.entry("accent-strong", "#f5c84c"),
        java.util.Map.entry("background", "rgba(7, 5, 18, 0.48)"),
        java.util.Map.entry("border", "rgba(217, 174, 69, 0.48)"),
        java.util.Map.entry("border-active", "rgba(245, 200, 76, 0.9)"),
        java.util.Map.entry("border-inset", "rgba(217, 180, 94, 0.22)"),
        java.util.Map.entry("border-subtle", "rgba(245, 200, 76, 0.22)"),
        java.util.Map.entry("button-bottom", "#5b2d85"),
        java.util.Map.entry("button-glow", "rgba(143, 75, 194, 0.12)"),
        java.util.Map.entry("button-hover-bottom", "#683397"),
        java.util.Map.entry("button-hover-top", "#9250c3"),
        java.util.Map.entry("button-top", "#8446b5"),
        java.util.Map.entry("control-height", "28px"),
        java.util.Map.entry("control-height-comfort", "32px"),
        java.util.Map.entry("control-radius", "10px"),
        java.util.Map.entry("danger", "#ff747b"),
        java.util.Map.entry("danger-surface", "rgba(111, 29, 37, 0.88)"),
        java.util.Map.entry("disabled-opacity", "0.48"),
        java.util.Map.entry("element-arcane", "#ff55ff"),
        java.util.Map.entry("element-eau", "#5555ff"),
        java.util.Map.entry("element-feu", "#ff5555"),
        java.util.Map.entry("element-foudre", "#ffff55"),
        java.util.Map.entry("element-glace", "#55ffff"),
        java.util.Map.entry("element-guerison", "#ffaa00"),
        java.util.Map.entry("element-lumiere", "#ffff55"),
        java.util.Map.entry("element-necromancie", "#aa00aa"),
        java.util.Map.entry("element-sorcellerie", "#5555ff"),
        java.util.Map.entry("element-tenebres", "#555555"),
        java.util.Map.entry("element-terre", "#55ff55"),
        java.util.Map.entry("field-background", "rgba(9, 7, 22, 0.68)"),
        java.util.Map.entry("field-height", "30px"),
        java.util.Map.entry("font-family", "\"Renrenix Uniform\""),
        java.util.Map.entry("indigo", "#171333"),
        java.util.Map.entry("ink", "#211a14"),
        java.util.Map.entry("ivory", "#f7f2e9"),
        java.util.Map.entry("medallion-halo", "rgba(124, 70, 177, 0.34)"),
        java.util.Map.entry("motion-fast", "140ms"),
        java.util.Map.entry("motion-normal", "190ms"),
        java.util.Map.entry("motion-off-multiplier", "0"),
        java.util.Map.entry("motion-reduced-multiplier", "0.35"),
        java.util.Map.entry("navigation-gold", "#d9b45e"),
        java.util.Map.entry("navy", "#091127"),
        java.util.Map.entry("night", "#050916"),
        java.util.Map.entry("ornament", "#f2d891"),
        java.util.Map.entry("overlay", "rgba(7, 5, 18, 0.58)"),
        java.util.Map.entry("paper", "#dfd0b8"),
        java.util.Map.entry("pending-opacity", "0.72"),
        java.util.Map.entry("primary", "#7552d5"),
        java.util.Map.entry("primary-hover", "#8c63ef"),
        java.util.Map.entry("primary-hover-readable", "#7956d0"),
        java.util.Map.entry("radius-lg", "14px"),
        java.util.Map.entry("radius-md", "14px"),
        java.util.Map.entry("radius-round", "999px"),
        java.util.Map.entry("radius-sm", "6px"),
        java.util.Map.entry("radius-xl", "18px"),
        java.util.Map.entry("rarity-advanced", "#7fc99a"),
        java.util.Map.entry("rarity-common", "#ddd3ed"),
        java.util.Map.entry("rarity-exceptional", "#ff99ff"),
        java.util.Map.entry("rarity-rare", "#a0a0ff"),
        java.util.Map.entry("shadow-modal", "0 16px 40px rgba(0, 0, 0, 0.48)"),
        java.util.Map.entry("shadow-panel", "0 10px 28px rgba(0, 0, 0, 0.28)"),
        java.util.Map.entry("shadow-shell", "0 20px 52px rgba(0, 0, 0, 0.42)"),
        java.util.Map.entry("space-1", "4px"),
        java.util.Map.entry("space-2", "6px"),
        java.util.Map.entry("space-3", "8px"),
        java.util.Map.entry("space-4", "12px"),
        java.util.Map.entry("space-5", "16px"),
        java.util.Map.entry("space-6", "24px"),
        java.util.Map.entry("success", "#7fc99a"),
        java.util.Map.entry("surface", "rgba(22, 15, 38, 0.72)"),
        java.util.Map.entry("surface-card", "rgba(35, 24, 55, 0.68)"),
        java.util.Map.entry("surface-hover", "rgba(51, 34, 72, 0.84)"),
        java.util.Map.entry("surface-navy", "rgba(8, 13, 29, 0.74)"),
        java.util.Map.entry("surface-navy-bottom", "rgba(7, 11, 27, 0.68)"),
        java.util.Map.entry("surface-navy-top", "rgba(12, 18, 38, 0.78)"),
        java.util.Map.entry("surface-raised", "rgba(29, 20, 48, 0.84)"),
        java.util.Map.entry("text", "#f7f2ff"),
        java.util.Map.entry("text-body", "13px"),
        java.util.Map.entry("text-caption", "10px"),
        java.util.Map.entry("text-label", "11px"),
        java.util.Map.entry("text-muted", "#a99db9"),
        java.util.Map.entry("text-secondary", "#ddd3ed"),
        java.util.Map.entry("text-title-lg", "21px"),
        java.util.Map.entry("text-title-md", "17px"),
        java.util.Map.entry("text-title-xl", "27px"),
        java.util.Map.entry("warning", "#e5bd6d"));

    /**
     * Callers receive the shared map; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public static java.util.Map<String, String> values() {
        return VALUES;
    }

    /**
     * For example, value("accent") returns "#d9ae45", while a misspelt name such as "accnt" throws
     * IllegalArgumentException that names the requested token.
     */
    public static String value(String token) {
        var value = VALUES.get(token);
        if (value == null) {
            throw new IllegalArgumentException("Unknown Renrenix UI token: " + token);
        }
        return value;
    }

    /**
     * The result is whatever CssColor.parse yields for the token's text, with 0xffff00ff as its
     * second argument; for instance color("accent") parses "#d9ae45".
     */
    public static int color(String token) {
        return CssColor.parse(value(token), 0xffff00ff);
    }

    public static int pixels(String token) {
        var value = value(token);
        // Only the suffix is checked: "shadow-modal" ends in ")" and is rejected here, while a
        // value whose prefix is not an integer would pass this test and then fail in
        // Integer.parseInt with NumberFormatException.
        if (!value.endsWith("px")) {
            throw new IllegalArgumentException("Not a pixel token: " + token);
        }
        // Drops the last two characters: "control-height" is "28px", length 4, substring(0, 2) is
        // "28", giving 28; "radius-round" gives 999.
        return Integer.parseInt(value.substring(0, value.length() - 2));
    }
}
