/*
 * Parses a radial-gradient string into a Spec that holds the centre as a fraction of the box, a
 * circle flag and normalized stops. A pixel's position is its distance from the centre divided by
 * the distance to the farthest corner. The centre comes from an "at X Y" match anywhere in the
 * arguments, while "circle" counts only in the first argument. Every comma part is offered to
 * `CssGradientStops.parse`, and only parts it accepts become stops.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.parser.CssParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure parser for the radial-gradient notation, with the centre as a fraction of the box. */
final class CssRadialGradient {
    /**
     * Captures one or two tokens after "at", each ending at whitespace or a comma.
     */
    private static final Pattern CENTER = Pattern.compile("(?i)\\bat\\s+([^\\s,]+)(?:\\s+([^\\s,]+))?");
    private static final Pattern CIRCLE = Pattern.compile("(?i)\\bcircle\\b");

    private CssRadialGradient() {
    }

    static Optional<Spec> parse(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        int open = value.indexOf('(');
        int close = value.lastIndexOf(')');
        if (open <= 0 || close <= open || !value.substring(close + 1).isBlank()
                || !"radial-gradient".equals(value.substring(0, open).trim().toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }
        String arguments = value.substring(open + 1, close);
        List<String> parts = CssParser.splitTopLevel(arguments, ',');
        boolean circle = !parts.isEmpty() && CIRCLE.matcher(parts.get(0)).find();
        Matcher center = CENTER.matcher(arguments);
        double centerX = 0.5;
        double centerY = 0.5;
        // When only one position is given, group 2 is null and the vertical centre stays 0.5, so
        // "at left" gives (0, 0.5).
        if (center.find()) {
            centerX = axis(center.group(1), true, 0.5);
            centerY = axis(center.group(2), false, 0.5);
        }
        List<CssGradientStops.RawStop> rawStops = new ArrayList<>();
        for (String part : parts) CssGradientStops.parse(part).ifPresent(rawStops::add);
        List<CssGradientStops.ColorStop> stops = CssGradientStops.normalize(rawStops);
        return stops.size() < 2 ? Optional.empty() : Optional.of(new Spec(centerX, centerY, circle, stops));
    }

    /**
     * Keywords apply per axis, so "top" given as the horizontal value falls back. Percentages
     * clamp to 0–1 ("150%" gives 1.0), and lengths such as "20px" fall back.
     */
    private static double axis(String raw, boolean horizontal, double fallback) {
        if (raw == null) return fallback;
        String clean = raw.trim().toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so each side of the || is a complete keyword test for one
        // axis.
        if (horizontal && "left".equals(clean) || !horizontal && "top".equals(clean)) return 0.0;
        if (horizontal && "right".equals(clean) || !horizontal && "bottom".equals(clean)) return 1.0;
        if ("center".equals(clean)) return 0.5;
        if (!clean.endsWith("%")) return fallback;
        try {
            return Math.max(0.0, Math.min(1.0, Double.parseDouble(clean.substring(0, clean.length() - 1)) / 100.0));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    record ColorStop(int color, double position) {
    }

    static final class Spec {
        private final double centerX;
        private final double centerY;
        private final boolean circle;
        private final List<CssGradientStops.ColorStop> stops;
        private final List<ColorStop> publicStops;

        private Spec(double centerX, double centerY, boolean circle, List<CssGradientStops.ColorStop> stops) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.circle = circle;
            this.stops = List.copyOf(stops);
            this.publicStops = stops.stream().map(stop -> new ColorStop(stop.color(), stop.position())).toList();
        }

        int centerColor() {
            return stops.get(0).color();
        }

        int edgeColor() {
            return stops.get(stops.size() - 1).color();
        }

        double centerX() {
            return centerX;
        }

        double centerY() {
            return centerY;
        }

        boolean circle() {
            return circle;
        }

        List<ColorStop> stops() {
            return publicStops;
        }

        int colorAt(double position) {
            return CssGradientStops.colorAt(stops, position);
        }

        /**
         * A circle measures in pixels: a 100 by 50 box with a centred middle has a farthest corner
         * at about 55.9, so point (100, 25) maps to about 0.894. Otherwise coordinates are first
         * scaled to the unit square, so the shape stretches with the box, and the right-edge
         * midpoint maps to about 0.5/0.707 ≈ 0.707.
         */
        double positionAt(double x, double y, double width, double height) {
            if (width <= 0.0 || height <= 0.0) return 0.0;
            if (circle) {
                double centreX = centerX * width;
                double centreY = centerY * height;
                double distance = Math.hypot(x - centreX, y - centreY);
                double maximum = Math.max(Math.max(Math.hypot(centreX, centreY), Math.hypot(width - centreX, centreY)),
                        Math.max(Math.hypot(centreX, height - centreY), Math.hypot(width - centreX, height - centreY)));
                // Positions are capped at 1, and a degenerate farthest-corner distance returns 0
                // instead of dividing.
                return maximum <= 1e-06 ? 0.0 : Math.min(1.0, distance / maximum);
            }
            double nx = x / width;
            double ny = y / height;
            double distance = Math.hypot(nx - centerX, ny - centerY);
            double maximum = Math.max(Math.max(Math.hypot(centerX, centerY), Math.hypot(1.0 - centerX, centerY)),
                    Math.max(Math.hypot(centerX, 1.0 - centerY), Math.hypot(1.0 - centerX, 1.0 - centerY)));
            return maximum <= 1e-06 ? 0.0 : Math.min(1.0, distance / maximum);
        }
    }
}
