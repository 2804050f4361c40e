/*
 * Computes where an image is drawn inside a box and which part of the image is sampled, following
 * object-fit and object-position. fit first validates all four dimensions. FILL stretches the
 * whole image over the box. CONTAIN scales the image to fit and offsets the smaller destination by
 * the position fractions. COVER fills the box and crops the source by those same fractions.
 * Position.parse turns keyword or percentage text into clamped fractions that decide where the
 * leftover space goes.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.Locale;
import java.util.Objects;

/** Pure source/destination mapping for CSS {@code object-fit}. */
public final class ImagePlacement {
    private ImagePlacement() {
    }

    public enum Fit {
        FILL,
        CONTAIN,
        COVER;

        public static Fit parse(String raw) {
            // Any value other than contain or cover, including null and blank, is FILL.
            return switch (Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT)) {
                case "contain" -> CONTAIN;
                case "cover" -> COVER;
                default -> FILL;
            };
        }
    }

    public record Rect(double x, double y, double width, double height) {
        public Rect {
            // Rejects NaN, infinities and negative sizes; a zero size is allowed.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width) || !Double.isFinite(height)
                    || width < 0.0 || height < 0.0) {
                throw new IllegalArgumentException("Image rectangle must be finite and non-negative");
            }
        }
    }

    public record Placement(Rect destination, Rect source) {
        public Placement {
            Objects.requireNonNull(destination, "destination");
            Objects.requireNonNull(source, "source");
        }
    }

    /**
     * CSS {@code object-position} normalized to horizontal and vertical
     * fractions, clamped to the range 0 to 1.
     */
    public record Position(double x, double y) {
        public static final Position CENTER = new Position(0.5, 0.5);

        /**
         * Fractions outside 0 to 1 are clamped, so 150% places the image flush right rather than
         * beyond the box.
         */
        public Position {
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                throw new IllegalArgumentException("Image position must be finite");
            }
            x = clamp(x);
            y = clamp(y);
        }

        public static Position parse(String raw) {
            String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
            if (clean.isEmpty()) {
                return CENTER;
            }
            String[] tokens = clean.split("\\s+");
            // A single token that is not a keyword sets x and centers y, so "25%" gives (0.25,
            // 0.5).
            if (tokens.length == 1) {
                return switch (tokens[0]) {
                    case "left" -> new Position(0.0, 0.5);
                    case "right" -> new Position(1.0, 0.5);
                    case "top" -> new Position(0.5, 0.0);
                    case "bottom" -> new Position(0.5, 1.0);
                    case "center" -> CENTER;
                    default -> new Position(axis(tokens[0], 0.5), 0.5);
                };
            }
            String first = tokens[0];
            String second = tokens[1];
            // A vertical keyword in first place is swapped, so "top right" becomes x = 1.0, y =
            // 0.0. Tokens after the second are ignored.
            if (isVertical(first) && (isHorizontal(second) || "center".equals(second))) {
                String swap = first;
                first = second;
                second = swap;
            }
            return new Position(horizontal(first), vertical(second));
        }

        private static boolean isVertical(String token) {
            return "top".equals(token) || "bottom".equals(token);
        }

        private static boolean isHorizontal(String token) {
            return "left".equals(token) || "right".equals(token);
        }

        private static double horizontal(String token) {
            return switch (token) {
                case "left" -> 0.0;
                case "right" -> 1.0;
                case "center" -> 0.5;
                default -> axis(token, 0.5);
            };
        }

        private static double vertical(String token) {
            return switch (token) {
                case "top" -> 0.0;
                case "bottom" -> 1.0;
                case "center" -> 0.5;
                default -> axis(token, 0.5);
            };
        }

        /**
         * Only percentages are understood: pixel values such as 10px fall back to the center, and
         * 50% gives 0.5.
         */
        private static double axis(String token, double fallback) {
            if (!token.endsWith("%")) {
                return fallback;
            }
            try {
                return Double.parseDouble(token.substring(0, token.length() - 1)) / 100.0;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }

    public static Placement fit(double boxWidth, double boxHeight,
                                double imageWidth, double imageHeight,
                                Fit fit) {
        return fit(boxWidth, boxHeight, imageWidth, imageHeight, fit, Position.CENTER);
    }

    public static Placement fit(double boxWidth, double boxHeight,
                                double imageWidth, double imageHeight,
                                Fit fit, Position position) {
        // All four sizes must be finite and positive, or an IllegalArgumentException is thrown. A
        // null fit means FILL and a null position means CENTER.
        requirePositive(boxWidth, "boxWidth");
        requirePositive(boxHeight, "boxHeight");
        requirePositive(imageWidth, "imageWidth");
        requirePositive(imageHeight, "imageHeight");
        Fit cleanFit = Objects.requireNonNullElse(fit, Fit.FILL);
        Position cleanPosition = Objects.requireNonNullElse(position, Position.CENTER);
        Rect fullSource = new Rect(0.0, 0.0, imageWidth, imageHeight);
        if (cleanFit == Fit.FILL) {
            return new Placement(new Rect(0.0, 0.0, boxWidth, boxHeight), fullSource);
        }
        // CONTAIN uses the smaller ratio so the whole image fits, and COVER uses the larger ratio
        // so the box is fully covered.
        double scale = cleanFit == Fit.CONTAIN
                ? Math.min(boxWidth / imageWidth, boxHeight / imageHeight)
                : Math.max(boxWidth / imageWidth, boxHeight / imageHeight);
        if (cleanFit == Fit.CONTAIN) {
            double width = imageWidth * scale;
            double height = imageHeight * scale;
            // Leftover space is split by the position fraction. A 200x100 box with a 100x100 image
            // gives scale 1 and a 100x100 destination at x = (200 - 100) * 0.5 = 50, y = 0.
            return new Placement(new Rect((boxWidth - width) * cleanPosition.x(),
                    (boxHeight - height) * cleanPosition.y(),
                    width, height), fullSource);
        }
        // COVER keeps the whole box as the destination and crops the source instead. A 200x100 box
        // with a 100x100 image gives scale 2 and a visible 100x50 region starting at y = (100 -
        // 50) * 0.5 = 25. Taking the minimum with the image size keeps the region inside the
        // image.
        double visibleWidth = Math.min(imageWidth, boxWidth / scale);
        double visibleHeight = Math.min(imageHeight, boxHeight / scale);
        return new Placement(new Rect(0.0, 0.0, boxWidth, boxHeight),
                new Rect((imageWidth - visibleWidth) * cleanPosition.x(),
                        (imageHeight - visibleHeight) * cleanPosition.y(),
                        visibleWidth,
                        visibleHeight));
    }

    /** Width-to-height ratio of two finite positive dimensions. */
    public static double aspectRatio(double width, double height) {
        requirePositive(width, "width");
        requirePositive(height, "height");
        return width / height;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static void requirePositive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }
}
