/*
 * Resolves CSS margin, border and padding into four-sided edges and converts between size
 * conventions. Each shorthand is split into one to four tokens, expanded in CSS side order and
 * resolved through LengthResolver against the containing height (top and bottom) or width (left
 * and right). Per-side longhands then override the shorthand. Borders also collapse to zero on any
 * side whose style is none or hidden. The record then converts CSS width and height into
 * border-box and content sizes according to box-sizing.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Box model resolved from computed CSS styles. */
public record BoxModel(BoxEdges margin, BoxEdges border, BoxEdges padding, Sizing sizing) {
    public enum Sizing { BORDER_BOX, CONTENT_BOX }

    /**
     * Null parts become zero edges and a null sizing becomes BORDER_BOX; border and padding are
     * clamped to zero or more, while margin may stay negative.
     */
    public BoxModel {
        margin = margin == null ? BoxEdges.ZERO : margin;
        border = border == null ? BoxEdges.ZERO : nonNegative(border);
        padding = padding == null ? BoxEdges.ZERO : nonNegative(padding);
        sizing = sizing == null ? Sizing.BORDER_BOX : sizing;
    }

    public static BoxModel resolve(ComputedStyle style, ResponsiveContext context, double containingWidth, double containingHeight) {
        BoxEdges margin = resolveEdges(style, "margin", context, containingWidth, containingHeight, true);
        BoxEdges padding = resolveEdges(style, "padding", context, containingWidth, containingHeight, false);
        BoxEdges border = resolveBorders(style, context, containingWidth, containingHeight);
        // Any value other than content-box, including a blank one, selects BORDER_BOX.
        Sizing sizing = "content-box".equalsIgnoreCase(style.value("box-sizing")) ? Sizing.CONTENT_BOX : Sizing.BORDER_BOX;
        return new BoxModel(margin, border, padding, sizing);
    }

    public double horizontalInsets() {
        return border.horizontal() + padding.horizontal();
    }

    public double verticalInsets() {
        return border.vertical() + padding.vertical();
    }

    /**
     * Subtracts border and padding from a border-box size, never going below 0. For example, width
     * 100 with a 1px border and 10px padding on each side gives 100 - 22 = 78.
     */
    public double contentWidth(double borderBoxWidth) {
        return Math.max(0.0D, borderBoxWidth - horizontalInsets());
    }

    public double contentHeight(double borderBoxHeight) {
        return Math.max(0.0D, borderBoxHeight - verticalInsets());
    }

    /**
     * Under content-box the CSS width excludes the insets, so they are added back: 78 with the
     * insets above becomes 100. Under border-box the CSS value already is the border-box size.
     */
    public double toBorderBoxWidth(double cssWidth) {
        return sizing == Sizing.CONTENT_BOX ? cssWidth + horizontalInsets() : cssWidth;
    }

    public double toBorderBoxHeight(double cssHeight) {
        return sizing == Sizing.CONTENT_BOX ? cssHeight + verticalInsets() : cssHeight;
    }

    private static BoxEdges resolveEdges(ComputedStyle style, String property, ResponsiveContext context,
            double width, double height, boolean allowNegative) {
        String shorthand = style.value(property, "0");
        List<String> tokens = splitWhitespace(shorthand);
        String[] expanded = expand(tokens);
        double top = resolve(expanded[0], LengthResolver.Axis.VERTICAL, height, context);
        double right = resolve(expanded[1], LengthResolver.Axis.HORIZONTAL, width, context);
        double bottom = resolve(expanded[2], LengthResolver.Axis.VERTICAL, height, context);
        double left = resolve(expanded[3], LengthResolver.Axis.HORIZONTAL, width, context);
        // Longhands such as margin-top are applied after the shorthand so that they take
        // precedence. An unparsable longhand keeps the shorthand's value for that side.
        top = override(style, property + "-top", top, LengthResolver.Axis.VERTICAL, height, context);
        right = override(style, property + "-right", right, LengthResolver.Axis.HORIZONTAL, width, context);
        bottom = override(style, property + "-bottom", bottom, LengthResolver.Axis.VERTICAL, height, context);
        left = override(style, property + "-left", left, LengthResolver.Axis.HORIZONTAL, width, context);
        // Only margin may stay negative; padding is clamped to 0.
        if (!allowNegative) {
            top = Math.max(0.0D, top); right = Math.max(0.0D, right);
            bottom = Math.max(0.0D, bottom); left = Math.max(0.0D, left);
        }
        return new BoxEdges(top, right, bottom, left);
    }

    private static BoxEdges resolveBorders(ComputedStyle style, ResponsiveContext context, double width, double height) {
        // Border width comes from border-width, then from the first token of the border shorthand
        // that parses as a length, and otherwise 0.
        String base = style.value("border-width");
        if (base.isBlank()) base = firstLength(style.value("border"));
        if (base.isBlank()) base = "0";
        String[] expanded = expand(splitWhitespace(base));
        double top = resolve(expanded[0], LengthResolver.Axis.VERTICAL, height, context);
        double right = resolve(expanded[1], LengthResolver.Axis.HORIZONTAL, width, context);
        double bottom = resolve(expanded[2], LengthResolver.Axis.VERTICAL, height, context);
        double left = resolve(expanded[3], LengthResolver.Axis.HORIZONTAL, width, context);
        top = borderOverride(style, "top", top, LengthResolver.Axis.VERTICAL, height, context);
        right = borderOverride(style, "right", right, LengthResolver.Axis.HORIZONTAL, width, context);
        bottom = borderOverride(style, "bottom", bottom, LengthResolver.Axis.VERTICAL, height, context);
        left = borderOverride(style, "left", left, LengthResolver.Axis.HORIZONTAL, width, context);
        // Style is resolved separately, so a side with a width but a style of none or hidden still
        // contributes 0.
        String baseStyle = style.value("border-style");
        if (baseStyle.isBlank()) baseStyle = firstBorderStyle(style.value("border"));
        String[] styles = expand(splitWhitespace(baseStyle));
        if (!borderVisible(style, "top", styles[0])) top = 0.0D;
        if (!borderVisible(style, "right", styles[1])) right = 0.0D;
        if (!borderVisible(style, "bottom", styles[2])) bottom = 0.0D;
        if (!borderVisible(style, "left", styles[3])) left = 0.0D;
        return nonNegative(new BoxEdges(top, right, bottom, left));
    }

    private static boolean borderVisible(ComputedStyle style, String side, String fallback) {
        String borderStyle = style.value("border-" + side + "-style");
        if (borderStyle.isBlank()) borderStyle = firstBorderStyle(style.value("border-" + side));
        // A blank or "0" per-side style defers to border-style or the border shorthand. With no
        // style anywhere, expand supplies "0", which is neither none nor hidden, so the border
        // counts as visible.
        if (borderStyle.isBlank() || "0".equals(borderStyle)) borderStyle = fallback;
        return !"none".equalsIgnoreCase(borderStyle) && !"hidden".equalsIgnoreCase(borderStyle);
    }

    private static double borderOverride(ComputedStyle style, String side, double fallback,
            LengthResolver.Axis axis, double base, ResponsiveContext context) {
        String explicit = style.value("border-" + side + "-width");
        if (explicit.isBlank()) explicit = firstLength(style.value("border-" + side));
        // border-<side>-width wins first, then a length inside the border-<side> shorthand; an
        // unparsable value keeps the width from the general declaration.
        return explicit.isBlank() ? fallback : LengthResolver.resolveOr(explicit, axis, base, context, fallback);
    }

    private static double override(ComputedStyle style, String property, double fallback,
            LengthResolver.Axis axis, double base, ResponsiveContext context) {
        String explicit = style.value(property);
        return explicit.isBlank() ? fallback : LengthResolver.resolveOr(explicit, axis, base, context, fallback);
    }

    private static double resolve(String value, LengthResolver.Axis axis, double base, ResponsiveContext context) {
        return LengthResolver.resolveOr(value, axis, base, context, 0.0D);
    }

    private static String firstLength(String declaration) {
        for (String token : splitWhitespace(declaration)) {
            // Each token is probed against a throwaway 100x100 context only to test whether it
            // parses as a length; the resolved number is discarded.
            if (LengthResolver.resolve(token, LengthResolver.Axis.HORIZONTAL, 100.0D,
                    new ResponsiveContext(100.0D, 100.0D)).isPresent()) return token;
        }
        return "";
    }

    private static String firstBorderStyle(String declaration) {
        for (String token : splitWhitespace(declaration)) {
            String clean = token.toLowerCase(Locale.ROOT);
            // Returns the first token that is a CSS border-style keyword, lowercased, and skips
            // other tokens such as colors.
            if (List.of("none", "hidden", "solid", "dotted", "dashed", "double", "groove", "ridge", "inset", "outset")
                    .contains(clean)) return clean;
        }
        return "";
    }

    /**
     * Splits on whitespace outside parentheses, so a function value such as calc(1px + 2px) stays
     * one token. An unmatched ')' cannot push the depth below 0.
     */
    static List<String> splitWhitespace(String value) {
        List<String> tokens = new ArrayList<>();
        if (value == null || value.isBlank()) return tokens;
        int depth = 0, start = -1;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '(') depth++;
            if (current == ')') depth = Math.max(0, depth - 1);
            if (Character.isWhitespace(current) && depth == 0) {
                if (start >= 0) {
                    tokens.add(value.substring(start, index).trim()); start = -1;
                }
            } else if (start < 0) {
                start = index;
            }
        }
        if (start >= 0) tokens.add(value.substring(start).trim());
        return tokens;
    }

    private static String[] expand(List<String> tokens) {
        // Tokens past the fourth are ignored and an empty list acts as a single 0. Expansion
        // follows CSS shorthand order, so "1px 2px 3px" gives top 1, right 2, bottom 3 and left 2.
        List<String> safe = tokens.isEmpty() ? List.of("0") : tokens.subList(0, Math.min(4, tokens.size()));
        return switch (safe.size()) {
            case 1 -> new String[]{safe.get(0), safe.get(0), safe.get(0), safe.get(0)};
            case 2 -> new String[]{safe.get(0), safe.get(1), safe.get(0), safe.get(1)};
            case 3 -> new String[]{safe.get(0), safe.get(1), safe.get(2), safe.get(1)};
            default -> new String[]{safe.get(0), safe.get(1), safe.get(2), safe.get(3)};
        };
    }

    private static BoxEdges nonNegative(BoxEdges edges) {
        return new BoxEdges(Math.max(0, edges.top()), Math.max(0, edges.right()),
                Math.max(0, edges.bottom()), Math.max(0, edges.left()));
    }
}
