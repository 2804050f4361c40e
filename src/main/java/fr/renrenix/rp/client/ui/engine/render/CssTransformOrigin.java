/*
 * Converts a CSS transform-origin value into a pixel point inside a box of the given width and
 * height. The value is split at whitespace into at most two tokens, with parenthesized groups kept
 * whole. The tokens are reordered when a vertical keyword comes first. Each token is then resolved
 * as a keyword or through LengthResolver against its own axis. Missing or unresolvable parts fall
 * back to the box center.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Resolves CSS {@code transform-origin} for a two-dimensional border box. */
public final class CssTransformOrigin {
    private CssTransformOrigin() {}

    public record Origin(double x, double y) {}

    public static Origin resolve(String raw, double width, double height, ResponsiveContext context) {
        Objects.requireNonNull(context, "context");
        // Non-finite sizes become 0 and negative sizes are clamped to 0, so keyword origins stay
        // within the box.
        double safeWidth = finiteNonNegative(width);
        double safeHeight = finiteNonNegative(height);
        List<String> values = tokens(raw);
        if (values.isEmpty()) {
            return new Origin(safeWidth / 2.0, safeHeight / 2.0);
        }
        String first = values.get(0);
        String second = values.size() > 1 ? values.get(1) : "center";
        // A lone top or bottom sets y and centers x. Pairs such as "top left" or "bottom center"
        // are swapped so the horizontal token is resolved against the width.
        if (values.size() == 1 && isVertical(first)) {
            second = first;
            first = "center";
        } else if (isVertical(first) && (isHorizontal(second) || "center".equals(clean(second)))) {
            String swap = first;
            first = second;
            second = swap;
        }
        double x = horizontal(first, safeWidth, context);
        double y = vertical(second, safeHeight, context);
        return new Origin(x, y);
    }

    private static double horizontal(String token, double width, ResponsiveContext context) {
        return switch (clean(token)) {
            case "left" -> 0.0;
            case "center" -> width / 2.0;
            case "right" -> width;
            // Lengths and percentages resolve against the box width, and anything unresolvable
            // falls back to the center.
            default -> LengthResolver.resolve(token, LengthResolver.Axis.HORIZONTAL, width, context)
                    .orElse(width / 2.0);
        };
    }

    private static double vertical(String token, double height, ResponsiveContext context) {
        return switch (clean(token)) {
            case "top" -> 0.0;
            case "center" -> height / 2.0;
            case "bottom" -> height;
            // Resolves against the box height, falling back to the vertical center.
            default -> LengthResolver.resolve(token, LengthResolver.Axis.VERTICAL, height, context)
                    .orElse(height / 2.0);
        };
    }

    private static boolean isHorizontal(String value) {
        String token = clean(value);
        return "left".equals(token) || "right".equals(token);
    }

    private static boolean isVertical(String value) {
        String token = clean(value);
        return "top".equals(token) || "bottom".equals(token);
    }

    private static String clean(String value) {
        return Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
    }

    private static List<String> tokens(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        int start = 0;
        int depth = 0;
        // Runs one position past the end with a space sentinel so the last token is flushed.
        // Whitespace inside parentheses does not split, so "calc(50% - 2px) top" yields two
        // tokens.
        for (int index = 0; index <= value.length(); index++) {
            char current = index < value.length() ? value.charAt(index) : ' ';
            if (current == '(') {
                depth++;
            }
            if (current == ')') {
                depth = Math.max(0, depth - 1);
            }
            if (Character.isWhitespace(current) && depth == 0) {
                if (start < index) {
                    result.add(value.substring(start, index));
                }
                while (index + 1 < value.length() && Character.isWhitespace(value.charAt(index + 1))) {
                    index++;
                }
                start = index + 1;
            }
        }
        // A third, z-axis token is dropped, because only the first two tokens are kept.
        return List.copyOf(result.subList(0, Math.min(2, result.size())));
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
