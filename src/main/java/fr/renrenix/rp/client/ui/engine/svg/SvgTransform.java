/*
 * Holds a 2D affine matrix whose columns are (a, b), (c, d) and the translation (e, f), and builds
 * one from SVG transform attribute text. parse scans the text for name(args) groups, turns each
 * translate, scale or rotate into a matrix and folds them with multiply in reading order. apply
 * then maps points through the result. Every instance, parsed or composed, passes through the
 * component checks in the canonical constructor.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record SvgTransform(double a, double b, double c, double d, double e, double f) {
    public static final SvgTransform IDENTITY =
            new SvgTransform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0);

    /**
     * Each component goes to SvgLimits.finiteCoordinate with its own label, so products from
     * multiply and results of parse get the same check as directly built transforms.
     */
    public SvgTransform {
        SvgLimits.finiteCoordinate(a, "SVG transform a");
        SvgLimits.finiteCoordinate(b, "SVG transform b");
        SvgLimits.finiteCoordinate(c, "SVG transform c");
        SvgLimits.finiteCoordinate(d, "SVG transform d");
        SvgLimits.finiteCoordinate(e, "SVG transform e");
        SvgLimits.finiteCoordinate(f, "SVG transform f");
    }

    /**
     * Maps (x, y) as x' = a x + c y + e and y' = b x + d y + f.
     */
    public SvgGeometry.Point apply(double x, double y) {
        return new SvgGeometry.Point(
                a * x + c * y + e,
                b * x + d * y + f
        );
    }

    /**
     * Returns this times right, so right is applied to a point first. translate(10, 0) times
     * scale(2) sends (1, 0) to (2, 0) and then to (12, 0).
     */
    public SvgTransform multiply(SvgTransform right) {
        return new SvgTransform(
                a * right.a + c * right.b,
                b * right.a + d * right.b,
                a * right.c + c * right.d,
                b * right.c + d * right.d,
                a * right.e + c * right.f + e,
                b * right.e + d * right.f + f
        );
    }

    /**
     * Length of the longer transformed unit axis: scale(2, 3) gives 3, and any rotation gives 1.
     */
    public double maximumScale() {
        return Math.max(Math.hypot(a, b), Math.hypot(c, d));
    }

    /**
     * Uses exact record comparison, so a rotation that only rounds back to the identity does not
     * count as one.
     */
    public boolean isIdentity() {
        return equals(IDENTITY);
    }

    /**
     * Empty text and none give the identity. Names are letters only and case-insensitive, and
     * groups may be separated by whitespace or commas. Malformed syntax, an unsupported name such
     * as matrix, or more than 32 groups throws IllegalArgumentException.
     */
    public static SvgTransform parse(String raw) {
        final String source = Objects.requireNonNullElse(raw, "").trim();
        if (source.isEmpty() || "none".equalsIgnoreCase(source)) {
            return IDENTITY;
        }
        int cursor = 0;
        int operations = 0;
        SvgTransform result = IDENTITY;
        while (cursor < source.length()) {
            while (cursor < source.length()
                    && (Character.isWhitespace(source.charAt(cursor))
                    || source.charAt(cursor) == ',')) {
                ++cursor;
            }
            if (cursor >= source.length()) {
                break;
            }
            final int nameStart = cursor;
            while (cursor < source.length() && Character.isLetter(source.charAt(cursor))) {
                ++cursor;
            }
            final String name = source.substring(nameStart, cursor).toLowerCase(Locale.ROOT);
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                ++cursor;
            }
            if (name.isEmpty() || cursor >= source.length() || source.charAt(cursor) != '(') {
                throw new IllegalArgumentException("Invalid SVG transform near " + nameStart);
            }
            ++cursor;
            // Arguments run up to the first closing parenthesis after the opening one.
            final int close = source.indexOf(')', cursor);
            if (close < 0) {
                throw new IllegalArgumentException("Unclosed SVG transform " + name);
            }
            final List<Double> values = numbers(source.substring(cursor, close));
            final SvgTransform operation = switch (name) {
                case "translate" -> translate(values);
                case "scale" -> scale(values);
                case "rotate" -> rotate(values);
                default -> throw new IllegalArgumentException("Unsupported SVG transform " + name);
            };
            ++operations;
            // Checked after each operation is built, so the 33rd group fails.
            if (operations > 32) {
                throw new IllegalArgumentException("SVG transform operation limit exceeded");
            }
            // SVG post-multiplies successive function arguments in document order.
            result = result.multiply(operation);
            // Scanning resumes just after the closing parenthesis.
            cursor = close + 1;
        }
        return result;
    }

    /**
     * A missing y translation defaults to 0.
     */
    private static SvgTransform translate(List<Double> values) {
        requireArity(values, 1, 2, "translate");
        return new SvgTransform(
                1.0,
                0.0,
                0.0,
                1.0,
                values.get(0),
                values.size() == 2 ? values.get(1) : 0.0
        );
    }

    /**
     * A single value scales both axes equally.
     */
    private static SvgTransform scale(List<Double> values) {
        requireArity(values, 1, 2, "scale");
        final double x = values.get(0);
        final double y = values.size() == 2 ? values.get(1) : x;
        return new SvgTransform(x, 0.0, 0.0, y, 0.0, 0.0);
    }

    private static SvgTransform rotate(List<Double> values) {
        // The angle is in degrees; two values are rejected because a centre needs both
        // coordinates.
        requireArity(values, 1, 3, "rotate");
        if (values.size() == 2) {
            throw new IllegalArgumentException("rotate expects 1 or 3 values");
        }
        final double radians = Math.toRadians(values.get(0));
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        final SvgTransform rotation =
                new SvgTransform(cos, sin, -sin, cos, 0.0, 0.0);
        if (values.size() == 1) {
            return rotation;
        }

        // Rotation about (x, y) moves the centre to the origin, rotates, then moves back.
        // rotate(90, 1, 1) sends (2, 1) to (1, 0), then to (0, 1), then to (1, 2).
        final double x = values.get(1);
        final double y = values.get(2);
        return new SvgTransform(1.0, 0.0, 0.0, 1.0, x, y)
                .multiply(rotation)
                .multiply(new SvgTransform(1.0, 0.0, 0.0, 1.0, -x, -y));
    }

    /**
     * Splits on commas with optional surrounding space, or on whitespace. A token that
     * Double.parseDouble rejects throws NumberFormatException, and the returned list is
     * unmodifiable.
     */
    private static List<Double> numbers(String raw) {
        final String clean = raw.trim();
        if (clean.isEmpty()) {
            return List.of();
        }
        final String[] tokens = clean.split("(?:\\s*,\\s*|\\s+)");
        final List<Double> result = new ArrayList<>(tokens.length);
        for (String token : tokens) {
            if (token.isBlank()) {
                continue;
            }
            final double value = Double.parseDouble(token);
            SvgLimits.finiteCoordinate(value, "SVG transform value");
            result.add(value);
        }
        return List.copyOf(result);
    }

    private static void requireArity(
            List<Double> values,
            int first,
            int second,
            String name
    ) {
        if (values.size() != first && values.size() != second) {
            throw new IllegalArgumentException(
                    name + " expects " + first + " or " + second + " values"
            );
        }
    }
}
