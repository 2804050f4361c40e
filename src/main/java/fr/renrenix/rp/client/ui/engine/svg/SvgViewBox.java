/*
 * Models an SVG viewBox rectangle parsed from attribute text, and builds the transform that fits
 * it into a viewport at uniform scale, centred along the axis with room to spare.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record SvgViewBox(double minimumX, double minimumY, double width, double height) {
    /**
     * The origin must pass SvgLimits.finiteCoordinate; width and height must be finite, above 0
     * and at most 1e6.
     */
    public SvgViewBox {
        SvgLimits.finiteCoordinate(minimumX, "viewBox min-x");
        SvgLimits.finiteCoordinate(minimumY, "viewBox min-y");
        if (!Double.isFinite(width) || !Double.isFinite(height)
                || width <= 0.0 || height <= 0.0
                || width > 1.0e6 || height > 1.0e6) {
            throw new IllegalArgumentException("viewBox dimensions must be finite and positive");
        }
    }

    /**
     * Missing text gives a box at the origin sized by the fallbacks, each raised to at least 1.
     */
    public static SvgViewBox parse(String raw, double fallbackWidth, double fallbackHeight) {
        final String clean = Objects.requireNonNullElse(raw, "").trim();
        if (clean.isEmpty()) {
            return new SvgViewBox(0.0, 0.0, Math.max(1.0, fallbackWidth), Math.max(1.0, fallbackHeight));
        }
        final List<Double> values = numbers(clean);
        if (values.size() != 4) {
            throw new IllegalArgumentException("viewBox expects exactly four numbers");
        }
        return new SvgViewBox(values.get(0), values.get(1), values.get(2), values.get(3));
    }

    public SvgTransform toViewport(double x, double y, double viewportWidth, double viewportHeight) {
        // A viewport without positive size leaves coordinates unchanged.
        if (viewportWidth <= 0.0 || viewportHeight <= 0.0) {
            return SvgTransform.IDENTITY;
        }
        // Uses the smaller ratio so the whole box fits. For box 0 0 100 50 in a 200 by 200
        // viewport at (0,0), the scale is 2, the x offset is 0 and the y offset is (200 - 100) / 2
        // = 50.
        final double scale = Math.min(viewportWidth / width, viewportHeight / height);
        final double translatedX = x
                + (viewportWidth - width * scale) * 0.5
                - minimumX * scale;
        final double translatedY = y
                + (viewportHeight - height * scale) * 0.5
                - minimumY * scale;
        return new SvgTransform(scale, 0.0, 0.0, scale, translatedX, translatedY);
    }

    /**
     * Returns the tokens in order. A token that Double.parseDouble rejects throws
     * NumberFormatException.
     */
    private static List<Double> numbers(String raw) {
        final String[] tokens = raw.trim().split("(?:\\s*,\\s*|\\s+)");
        final List<Double> result = new ArrayList<>(tokens.length);
        for (String token : tokens) {
            if (token.isBlank()) {
                continue;
            }
            final double value = Double.parseDouble(token);
            SvgLimits.finiteCoordinate(value, "viewBox value");
            result.add(value);
        }
        return result;
    }
}
