/*
 * Turns CSS background-size, background-position and background-repeat strings, plus the box and
 * image sizes, into destination rectangles, each paired with the matching slice of the source
 * image. layout sizes one tile, anchors it by position, and when an axis repeats moves the start
 * back so tiling covers the box. It then walks rows and columns, clipping each tile to the box
 * through clippedTile. Parsing is lenient: unreadable tokens fall back to auto size, centre
 * position or full repeat instead of failing, and the returned list is immutable and capped at a
 * tile count.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Pure CSS background painting-area positioning and repeat expansion. */
public final class BackgroundImageLayout {

    /** Bounds pathological CSS such as a tiny repeated image. */
    public static final int DEFAULT_MAX_TILES = 512;

    private BackgroundImageLayout() {
    }

    /** One destination tile and the exact matching subrectangle from its source image. */
    public record Tile(ImagePlacement.Rect destination, ImagePlacement.Rect source) {
        public Tile {
            Objects.requireNonNull(destination, "destination");
            Objects.requireNonNull(source, "source");
        }
    }

    /**
     * Applies DEFAULT_MAX_TILES as the cap; the eight-argument overload does the work.
     */
    public static List<Tile> layout(
            double boxWidth,
            double boxHeight,
            double imageWidth,
            double imageHeight,
            String backgroundSize,
            String backgroundPosition,
            String backgroundRepeat
    ) {
        return layout(
                boxWidth,
                boxHeight,
                imageWidth,
                imageHeight,
                backgroundSize,
                backgroundPosition,
                backgroundRepeat,
                DEFAULT_MAX_TILES
        );
    }

    public static List<Tile> layout(
            double boxWidth,
            double boxHeight,
            double imageWidth,
            double imageHeight,
            String backgroundSize,
            String backgroundPosition,
            String backgroundRepeat,
            int maximumTiles
    ) {
        // A non-finite or non-positive box or image dimension, or a non-positive cap, gives an
        // empty list instead of an exception.
        if (!positive(boxWidth) || !positive(boxHeight) || !positive(imageWidth)
                || !positive(imageHeight) || maximumTiles <= 0) {
            return List.of();
        }

        Size tile = resolveSize(backgroundSize, boxWidth, boxHeight, imageWidth, imageHeight);
        // A size such as "0px" or "-5px" resolves to a non-positive tile, so nothing is drawn.
        if (!positive(tile.width()) || !positive(tile.height())) {
            return List.of();
        }

        Position position = resolvePosition(backgroundPosition);
        // Example: box width 100, tile width 40, centred (50%) gives (100 - 40) * 0.5 = 30.
        double anchorX = position.x().offset(boxWidth, tile.width());
        double anchorY = position.y().offset(boxHeight, tile.height());
        Repeat repeat = Repeat.parse(backgroundRepeat);
        // With repetition the anchor only sets the phase of the grid; without it the single tile
        // sits exactly at the anchor.
        double startX = repeat.x() ? repeatedStart(anchorX, tile.width()) : anchorX;
        double startY = repeat.y() ? repeatedStart(anchorY, tile.height()) : anchorY;

        List<Tile> result = new ArrayList<>(Math.min(16, maximumTiles));
        // Both loops stop at the tile cap, so a large repeated layer returns a truncated,
        // row-major prefix of its tiles.
        for (double y = startY; result.size() < maximumTiles && y < boxHeight; y += tile.height()) {
            for (double x = startX; result.size() < maximumTiles && x < boxWidth; x += tile.width()) {
                clippedTile(
                        x,
                        y,
                        tile.width(),
                        tile.height(),
                        boxWidth,
                        boxHeight,
                        imageWidth,
                        imageHeight
                ).ifPresent(result::add);
                // On a non-repeating axis the inner loop runs once, placing only the anchored
                // column; an anchor at or past the box edge fails the loop test and places none.
                if (!repeat.x()) break;
            }
            if (!repeat.y()) break;
        }
        // The result is handed out as an immutable copy.
        return List.copyOf(result);
    }

    /**
     * Intersects one full-size tile with the box and maps the visible part back into image
     * coordinates in proportion, so partly hidden tiles sample only their visible slice.
     */
    private static Optional<Tile> clippedTile(
            double x,
            double y,
            double width,
            double height,
            double boxWidth,
            double boxHeight,
            double imageWidth,
            double imageHeight
    ) {
        double clippedLeft = Math.max(0.0D, x);
        double clippedTop = Math.max(0.0D, y);
        double clippedRight = Math.min(boxWidth, x + width);
        double clippedBottom = Math.min(boxHeight, y + height);
        // A tile lying wholly outside the box, such as a non-repeating anchor far to the left,
        // yields no entry.
        if (clippedRight <= clippedLeft || clippedBottom <= clippedTop) {
            return Optional.empty();
        }

        // Example: tile at x = -10, width 40, image width 80, box 100 wide gives clippedLeft 0,
        // sourceX 10 / 40 * 80 = 20 and sourceWidth 30 / 40 * 80 = 60.
        double sourceX = (clippedLeft - x) / width * imageWidth;
        double sourceY = (clippedTop - y) / height * imageHeight;
        double sourceWidth = (clippedRight - clippedLeft) / width * imageWidth;
        double sourceHeight = (clippedBottom - clippedTop) / height * imageHeight;
        return Optional.of(new Tile(
                new ImagePlacement.Rect(
                        clippedLeft,
                        clippedTop,
                        clippedRight - clippedLeft,
                        clippedBottom - clippedTop
                ),
                new ImagePlacement.Rect(sourceX, sourceY, sourceWidth, sourceHeight)
        ));
    }

    /**
     * Moves a repeated layer's anchor back to the aligned tile that starts at
     * or just before zero, so tiling from there covers the whole box.
     */
    private static double repeatedStart(double anchor, double tileSize) {
        // Example: anchor 30, tile 40 gives 30 - 1 * 40 = -10, then tiles at -10, 30, 70 cover a
        // 100-wide box; anchor -50 gives -50 - (-1) * 40 = -10; the result lies in (-tileSize, 0].
        return anchor - Math.ceil(anchor / tileSize) * tileSize;
    }

    private static Size resolveSize(
            String raw,
            double boxWidth,
            double boxHeight,
            double imageWidth,
            double imageHeight
    ) {
        // A null size is treated as blank, which means the image's own size.
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank() || "auto".equals(clean)) {
            return new Size(imageWidth, imageHeight);
        }
        if ("cover".equals(clean) || "contain".equals(clean)) {
            // Example: box 200x100, image 50x50: cover uses max(4, 2) = 4 for 200x200, contain
            // uses min(4, 2) = 2 for 100x100.
            double factor = "cover".equals(clean)
                    ? Math.max(boxWidth / imageWidth, boxHeight / imageHeight)
                    : Math.min(boxWidth / imageWidth, boxHeight / imageHeight);
            return new Size(imageWidth * factor, imageHeight * factor);
        }

        // Only the first two tokens are read; a lone token sets the width and leaves the height
        // auto.
        String[] parts = clean.split("\\s+");
        Dimension width = Dimension.parse(parts[0], boxWidth);
        Dimension height = parts.length > 1 ? Dimension.parse(parts[1], boxHeight) : Dimension.AUTO;

        if (width.auto() && height.auto()) return new Size(imageWidth, imageHeight);
        if (width.auto()) {
            // One auto side keeps the image's aspect ratio, e.g. height 30 for a 60x20 image gives
            // width 90.
            return new Size(height.value() * imageWidth / imageHeight, height.value());
        }
        if (height.auto()) {
            return new Size(width.value(), width.value() * imageHeight / imageWidth);
        }
        return new Size(width.value(), height.value());
    }

    /**
     * A blank position centres both axes; a single top or bottom sets the vertical axis and
     * centres the horizontal one, any other single token sets the horizontal axis.
     */
    private static Position resolvePosition(String raw) {
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return Position.CENTER;

        String[] tokens = clean.split("\\s+");
        AxisPosition first = AxisPosition.parse(tokens[0]);
        if (tokens.length == 1) {
            return first.verticalKeyword()
                    ? new Position(AxisPosition.CENTER, first)
                    : new Position(first, AxisPosition.CENTER);
        }

        AxisPosition second = AxisPosition.parse(tokens[1]);
        // Reorders pairs like "top left" into x-then-y; every other pair is taken as x first, y
        // second.
        if (first.verticalKeyword() && !second.verticalKeyword()) {
            return new Position(second, first);
        }
        return new Position(first, second);
    }

    private record Size(double width, double height) {
    }

    /**
     * A width or height is either auto or a pixel value, with percentages already resolved against
     * the box.
     */
    private record Dimension(boolean auto, double value) {
        private static final Dimension AUTO = new Dimension(true, 0.0D);

        private static Dimension parse(String token, double percentageBase) {
            if ("auto".equals(token)) return AUTO;
            try {
                // Percentages use the box dimension on the same axis, e.g. 50% of a 300 box is
                // 150.
                if (token.endsWith("%")) {
                    return new Dimension(
                            false,
                            percentageBase * Double.parseDouble(
                                    token.substring(0, token.length() - 1)
                            ) / 100.0D
                    );
                }
                // The px suffix is optional, so a bare number is read as pixels; any token that
                // does not parse becomes auto.
                String number = token.endsWith("px")
                        ? token.substring(0, token.length() - 2)
                        : token;
                return new Dimension(false, Double.parseDouble(number));
            } catch (NumberFormatException ignored) {
                return AUTO;
            }
        }
    }

    private record Position(AxisPosition x, AxisPosition y) {
        private static final Position CENTER =
                new Position(AxisPosition.CENTER, AxisPosition.CENTER);
    }

    /**
     * value is a 0..1 fraction when percentage is set and a pixel offset otherwise;
     * verticalKeyword marks top and bottom so resolvePosition can place them on the y axis.
     */
    private record AxisPosition(boolean percentage, double value, boolean verticalKeyword) {
        private static final AxisPosition CENTER = new AxisPosition(true, 0.5D, false);

        private static AxisPosition parse(String token) {
            return switch (token) {
                case "left" -> new AxisPosition(true, 0.0D, false);
                case "right" -> new AxisPosition(true, 1.0D, false);
                case "top" -> new AxisPosition(true, 0.0D, true);
                case "bottom" -> new AxisPosition(true, 1.0D, true);
                case "center" -> CENTER;
                default -> parseNumeric(token);
            };
        }

        /**
         * Example: "25%" becomes the fraction 0.25; an unparsable token becomes centre.
         */
        private static AxisPosition parseNumeric(String token) {
            try {
                if (token.endsWith("%")) {
                    return new AxisPosition(
                            true,
                            Double.parseDouble(token.substring(0, token.length() - 1)) / 100.0D,
                            false
                    );
                }
                String number = token.endsWith("px")
                        ? token.substring(0, token.length() - 2)
                        : token;
                return new AxisPosition(false, Double.parseDouble(number), false);
            } catch (NumberFormatException ignored) {
                return CENTER;
            }
        }

        private double offset(double boxSize, double tileSize) {
            // A percentage lines up the same point of tile and box, so with box 100 and tile 40,
            // 100% gives 60 and the tile's right edge meets the box's right edge; pixels are used
            // as given.
            return percentage ? (boxSize - tileSize) * value : value;
        }
    }

    private record Repeat(boolean x, boolean y) {
        private static Repeat parse(String raw) {
            // A null value means repeat, and any value other than the three named ones repeats on
            // both axes.
            return switch (Objects.requireNonNullElse(raw, "repeat").trim().toLowerCase(Locale.ROOT)) {
                case "no-repeat" -> new Repeat(false, false);
                case "repeat-x" -> new Repeat(true, false);
                case "repeat-y" -> new Repeat(false, true);
                default -> new Repeat(true, true);
            };
        }
    }

    private static boolean positive(double value) {
        // Rejects NaN, infinities, zero and negatives.
        return Double.isFinite(value) && value > 0.0D;
    }
}
