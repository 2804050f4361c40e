/*
 * Resolves a computed style's outline into a Spec of pixel width, offset, colour, line style and a
 * visibility flag. Longhand properties win over pieces read from the outline shorthand, whose
 * defaults are 3px, style none and the element's colour. Width is clamped to 0–32 and offset to
 * ±64. Only a solid line with positive width and a non-zero alpha byte is visible, so dashed or
 * hidden outlines resolve but are not drawn.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class CssOutlinePaint {
    /**
     * These two distinct fallbacks exist only so `isColor` can tell whether a token parses by
     * itself.
     */
    private static final int FIRST_COLOR_FALLBACK = 0x13579BDF;
    private static final int SECOND_COLOR_FALLBACK = 0x2468ACE0;
    private static final double MAX_WIDTH = 32.0;
    private static final double MAX_ABSOLUTE_OFFSET = 64.0;

    private CssOutlinePaint() {
    }

    public static Spec resolve(ComputedStyle style, ResponsiveContext context, double percentageBase) {
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(context, "context");
        Shorthand shorthand = shorthand(style.value("outline"), style.value("color"));
        String rawStyle = firstNonBlank(style.value("outline-style"), shorthand.style());
        String rawWidth = firstNonBlank(style.value("outline-width"), shorthand.width());
        String rawColor = firstNonBlank(style.value("outline-color"), shorthand.color());
        String rawOffset = firstNonBlank(style.value("outline-offset"), "0");
        String lineStyle = rawStyle.trim().toLowerCase(Locale.ROOT);
        double width = Math.min(MAX_WIDTH, Math.max(0.0, resolveWidth(rawWidth, percentageBase, context)));
        double offset = LengthResolver.resolveOr(rawOffset, LengthResolver.Axis.HORIZONTAL, percentageBase, context, 0.0);
        offset = Math.max(-MAX_ABSOLUTE_OFFSET, Math.min(MAX_ABSOLUTE_OFFSET, offset));
        // The colour falls back from outline-color to the shorthand colour (the element's colour
        // by default), and then to a fixed constant when that text does not parse.
        int color = CssColor.parse(rawColor, CssColor.parse(style.value("color"), 0xFFF4F0E8));
        boolean visible = "solid".equals(lineStyle) && width > 0.0 && color >>> 24 != 0;
        return new Spec(width, offset, color, lineStyle, visible);
    }

    /**
     * Tokens are read left to right, and later ones override earlier ones. A token that is neither
     * a style keyword, currentcolor nor a colour is taken as the width, so in "2px dashed" the
     * width ends up as "dashed".
     */
    private static Shorthand shorthand(String raw, String currentColor) {
        String width = "3px";
        String style = "none";
        String color = Objects.requireNonNullElse(currentColor, "");
        for (String token : tokens(raw)) {
            String clean = token.toLowerCase(Locale.ROOT);
            if ("none".equals(clean) || "hidden".equals(clean) || "solid".equals(clean)) {
                style = clean;
            } else if ("currentcolor".equals(clean)) {
                color = Objects.requireNonNullElse(currentColor, "");
            } else if (isColor(token)) {
                color = token;
            } else {
                width = token;
            }
        }
        return new Shorthand(width, style, color);
    }

    // A token is a colour when parsing it ignores the fallback value.
    private static boolean isColor(String token) {
        return CssColor.parse(token, FIRST_COLOR_FALLBACK) == CssColor.parse(token, SECOND_COLOR_FALLBACK);
    }

    /**
     * thin, medium and thick are 1, 3 and 5 CSS pixels scaled by the context; NaN marks "no
     * keyword", and anything else goes to LengthResolver with a fallback of 0.
     */
    private static double resolveWidth(String raw, double percentageBase, ResponsiveContext context) {
        String value = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        double keyword = switch (value) {
            case "thin" -> 1.0;
            case "medium" -> 3.0;
            case "thick" -> 5.0;
            default -> Double.NaN;
        };
        if (Double.isFinite(keyword)) return keyword * context.cssPixelScale();
        return LengthResolver.resolveOr(value, LengthResolver.Axis.HORIZONTAL, percentageBase, context, 0.0);
    }

    /**
     * Splits on whitespace only outside parentheses, so "2px rgb(0 0 0) solid" gives three tokens;
     * a stray ")" cannot push the depth below zero.
     */
    private static List<String> tokens(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty()) return List.of();
        List<String> tokens = new ArrayList<>();
        int depth = 0;
        int start = -1;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '(') depth++;
            else if (current == ')') depth = Math.max(0, depth - 1);
            if (Character.isWhitespace(current) && depth == 0) {
                if (start >= 0) { tokens.add(value.substring(start, index).trim()); start = -1; }
            } else if (start < 0) start = index;
        }
        if (start >= 0) tokens.add(value.substring(start).trim());
        return List.copyOf(tokens);
    }

    /**
     * A blank value counts as missing, and a null fallback becomes "".
     */
    private static String firstNonBlank(String value, String fallback) {
        return value != null && !value.isBlank() ? value : Objects.requireNonNullElse(fallback, "");
    }

    public record Spec(double width, double offset, int color, String style, boolean visible) {
    }

    private record Shorthand(String width, String style, String color) {
    }
}
