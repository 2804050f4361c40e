/*
 * Resolves the four border side colors of a computed style from the CSS shorthand and longhand
 * border properties. resolve reads the color in "border", spreads "border-color" over top, right,
 * bottom and left, and then lets each "border-<side>" and "border-<side>-color" declaration
 * override its side. It also records which sides had such declarations. Paint.withBaseColor later
 * replaces every side without an override with a color the caller supplies. All parsing goes
 * through splitWhitespace and firstColor, which accept only tokens that CssColor recognizes.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalInt;

public final class CssBorderPaint {
    /**
     * The two fallbacks differ so firstColor can tell a parsed color from a failed parse. CssColor
     * returns the fallback when parsing fails, so only a real color gives the same result under
     * both.
     */
    private static final int FIRST_FALLBACK = 324508639;
    private static final int SECOND_FALLBACK = 610839776;

    private CssBorderPaint() {
    }

    static Colors colors(ComputedStyle style) {
        return resolve(style).colors();
    }

    static Paint resolve(ComputedStyle style) {
        // When "border" holds no color, 0 is the base value that every unset side falls back to.
        int shorthand = firstColor(style.value("border")).orElse(0);
        int[] expanded = expandColors(style.value("border-color"), shorthand);
        return new Paint(
                new Colors(
                        sideColor(style, "top", expanded[0]),
                        sideColor(style, "right", expanded[1]),
                        sideColor(style, "bottom", expanded[2]),
                        sideColor(style, "left", expanded[3])),
                sideOverride(style, "top"),
                sideOverride(style, "right"),
                sideOverride(style, "bottom"),
                sideOverride(style, "left"));
    }

    /**
     * Uses the same chain as resolve, the shorthand and then border-color, but ignores per-side
     * declarations. It returns the top entry, which equals all four entries when border-color has
     * zero or one color.
     */
    public static int baseColor(ComputedStyle style) {
        int shorthand = firstColor(style.value("border")).orElse(0);
        return expandColors(style.value("border-color"), shorthand)[0];
    }

    /**
     * Precedence from lowest to highest is the expanded value passed in, the color in
     * "border-<side>", then "border-<side>-color". For example, "border-top: 1px solid red" with
     * "border-top-color: blue" yields blue.
     */
    private static int sideColor(ComputedStyle style, String side, int fallback) {
        OptionalInt shorthand = firstColor(style.value("border-" + side));
        int resolved = shorthand.orElse(fallback);
        return firstColor(style.value("border-" + side + "-color")).orElse(resolved);
    }

    /**
     * True when either side-specific property is non-blank, even if it holds no parsable color.
     * withBaseColor then keeps the resolved side color instead of the base.
     */
    private static boolean sideOverride(ComputedStyle style, String side) {
        return !style.value("border-" + side).isBlank()
                || !style.value("border-" + side + "-color").isBlank();
    }

    /**
     * Drops non-color tokens and then applies the CSS one-to-four value rule in top, right,
     * bottom, left order. For example, "red foo blue" becomes red, blue, red, blue. Colors past
     * the fourth are ignored.
     */
    private static int[] expandColors(String declaration, int fallback) {
        List<Integer> colors = new ArrayList<>();
        for (String token : splitWhitespace(declaration)) {
            firstColor(token).ifPresent(colors::add);
        }
        if (colors.isEmpty()) {
            return new int[] {fallback, fallback, fallback, fallback};
        }
        return switch (Math.min(4, colors.size())) {
            case 1 -> new int[] {colors.get(0), colors.get(0), colors.get(0), colors.get(0)};
            case 2 -> new int[] {colors.get(0), colors.get(1), colors.get(0), colors.get(1)};
            case 3 -> new int[] {colors.get(0), colors.get(1), colors.get(2), colors.get(1)};
            default -> new int[] {colors.get(0), colors.get(1), colors.get(2), colors.get(3)};
        };
    }

    /**
     * Returns the first token that parses as a color and skips width and style words, so "1px
     * solid red" gives red.
     */
    private static OptionalInt firstColor(String declaration) {
        for (String token : splitWhitespace(declaration)) {
            int first = CssColor.parse(token, FIRST_FALLBACK);
            int second = CssColor.parse(token, SECOND_FALLBACK);
            if (first == second) {
                return OptionalInt.of(first);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Tracks parenthesis depth so "rgb(1, 2, 3)" stays one token, and a stray ')' cannot drive the
     * depth below zero. Tokens are lowercased with the root locale and the returned list is
     * immutable.
     */
    private static List<String> splitWhitespace(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        int depth = 0;
        int start = -1;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '(') {
                depth++;
            } else if (current == ')') {
                depth = Math.max(0, depth - 1);
            }
            if (Character.isWhitespace(current) && depth == 0) {
                if (start >= 0) {
                    result.add(value.substring(start, index).trim().toLowerCase(Locale.ROOT));
                    start = -1;
                }
            } else if (start < 0) {
                start = index;
            }
        }
        if (start >= 0) {
            result.add(value.substring(start).trim().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(result);
    }

    /**
     * Side colors as ARGB ints; uniform reports whether all four are equal.
     */
    record Colors(int top, int right, int bottom, int left) {
        boolean uniform() {
            return top == right && top == bottom && top == left;
        }
    }

    record Paint(
            Colors colors,
            boolean topOverride,
            boolean rightOverride,
            boolean bottomOverride,
            boolean leftOverride) {

        Colors withBaseColor(int baseColor) {
            return new Colors(
                    topOverride ? colors.top() : baseColor,
                    rightOverride ? colors.right() : baseColor,
                    bottomOverride ? colors.bottom() : baseColor,
                    leftOverride ? colors.left() : baseColor);
        }
    }
}
