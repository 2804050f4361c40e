/*
 * Splits a destination rectangle and a source rectangle into nine row-major slices, so the borders
 * keep their source size and only the edges and center stretch. Insets come from the record
 * constructor or from a CSS-like shorthand string parsed by Insets.parse. layout clamps them to
 * the source, then to the destination, and builds both rectangles' boundary axes from the result.
 * Bad sizes or null insets give an empty list instead of an exception.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure geometry for source-inset image layouts: splits a destination and a source rectangle into
 * nine matching slices.
 */
public final class NineSliceLayout {
    private NineSliceLayout() {
    }

    /**
     * Declared in row-major order; layout picks a region by row * 3 + column, so reordering these
     * constants mislabels slices.
     */
    public enum Region {
        TOP_LEFT,
        TOP,
        TOP_RIGHT,
        LEFT,
        CENTER,
        RIGHT,
        BOTTOM_LEFT,
        BOTTOM,
        BOTTOM_RIGHT
    }

    public record Slice(Region region, ImagePlacement.Rect destination, ImagePlacement.Rect source) {
        public Slice {
            Objects.requireNonNull(region, "region");
            Objects.requireNonNull(destination, "destination");
            Objects.requireNonNull(source, "source");
        }
    }

    public record Insets(double top, double right, double bottom, double left) {
        public Insets {
            requireNonNegative(top, "top");
            requireNonNegative(right, "right");
            requireNonNegative(bottom, "bottom");
            requireNonNegative(left, "left");
        }

        public static Optional<Insets> parse(String raw) {
            String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
            if (clean.isEmpty()) {
                return Optional.empty();
            }
            // One value sets all sides, two set vertical then horizontal, three set top,
            // horizontal, bottom, and four set top, right, bottom, left; "4px 8" gives top 4,
            // right 8, bottom 4, left 8, while a fifth token gives empty.
            String[] tokens = clean.split("\\s+");
            if (tokens.length < 1 || tokens.length > 4) {
                return Optional.empty();
            }
            double[] values = new double[tokens.length];
            try {
                for (int index = 0; index < tokens.length; index++) {
                    String token = tokens[index];
                    if (token.endsWith("px")) {
                        token = token.substring(0, token.length() - 2);
                    }
                    values[index] = Double.parseDouble(token);
                    requireNonNegative(values[index], "inset");
                }
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }
            return Optional.of(switch (values.length) {
                case 1 -> new Insets(values[0], values[0], values[0], values[0]);
                case 2 -> new Insets(values[0], values[1], values[0], values[1]);
                case 3 -> new Insets(values[0], values[1], values[2], values[1]);
                default -> new Insets(values[0], values[1], values[2], values[3]);
            });
        }

        /**
         * Each opposite pair is shrunk on its own, and the argument order maps fitPair's leading
         * and trailing back to left/right and top/bottom.
         */
        private Insets clampTo(double width, double height) {
            double[] horizontal = fitPair(left, right, width);
            double[] vertical = fitPair(top, bottom, height);
            return new Insets(vertical[0], horizontal[1], vertical[1], horizontal[0]);
        }
    }

    public static List<Slice> layout(
            double destinationWidth,
            double destinationHeight,
            double sourceWidth,
            double sourceHeight,
            Insets insets
    ) {
        if (!positive(destinationWidth)
                || !positive(destinationHeight)
                || !positive(sourceWidth)
                || !positive(sourceHeight)
                || insets == null) {
            return List.of();
        }
        // The second clamp only shrinks, and its result feeds both rectangles' axes, so corners
        // keep equal source and destination sizes; a 16-wide source with insets 4 and 4 into a
        // 6-wide destination scales to 3 and 3, giving destination x [0, 3, 3, 6] and source x [0,
        // 3, 13, 16], a zero-width center.
        Insets sourceInsets = insets.clampTo(sourceWidth, sourceHeight);
        Insets destinationInsets = sourceInsets.clampTo(destinationWidth, destinationHeight);
        double[] sourceX = axis(sourceWidth, destinationInsets.left(), destinationInsets.right());
        double[] sourceY = axis(sourceHeight, destinationInsets.top(), destinationInsets.bottom());
        double[] destinationX = axis(destinationWidth, destinationInsets.left(), destinationInsets.right());
        double[] destinationY = axis(destinationHeight, destinationInsets.top(), destinationInsets.bottom());

        List<Slice> slices = new ArrayList<>(9);
        Region[] regions = Region.values();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                slices.add(new Slice(
                        regions[row * 3 + column],
                        rect(destinationX, destinationY, column, row),
                        rect(sourceX, sourceY, column, row)
                ));
            }
        }
        return List.copyOf(slices);
    }

    /**
     * Width and height are the gaps between consecutive boundaries, so collapsed cells come out
     * with zero size, not negative.
     */
    private static ImagePlacement.Rect rect(double[] x, double[] y, int column, int row) {
        return new ImagePlacement.Rect(
                x[column],
                y[row],
                x[column + 1] - x[column],
                y[row + 1] - y[row]
        );
    }

    private static double[] axis(double size, double leading, double trailing) {
        return new double[] {0.0, leading, size - trailing, size};
    }

    private static double[] fitPair(double leading, double trailing, double available) {
        double total = leading + trailing;
        // The total <= 0 test avoids dividing by zero; for example 30 and 10 in 20 scale by 0.5 to
        // 15 and 5.
        if (total <= available || total <= 0.0) {
            return new double[] {leading, trailing};
        }
        double scale = available / total;
        return new double[] {leading * scale, trailing * scale};
    }

    /**
     * Rejects zero, negatives, NaN and infinities.
     */
    private static boolean positive(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private static void requireNonNegative(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }
}
