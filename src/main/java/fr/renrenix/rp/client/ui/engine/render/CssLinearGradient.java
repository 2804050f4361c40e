/*
 * Parses a linear-gradient string into a Spec that holds an angle and normalized colour stops,
 * then maps a pixel to a 0–1 gradient position and colour. `parse` splits the arguments on
 * top-level commas and reads an optional angle from the first one. It passes the remaining
 * arguments through `CssGradientStops.parse` and `normalize`, and gives up when fewer than two
 * stops survive. `Spec.positionAt` projects a point onto the gradient direction, and `colorAt`
 * hands that position back to `CssGradientStops`.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.parser.CssParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Pure parser for the computed-style linear-gradient colour notation. */
public final class CssLinearGradient {
    private CssLinearGradient() {
    }

    /**
     * The name before the first "(" must be linear-gradient in any case, and nothing but blanks
     * may follow the last ")", so "linear-gradient(red, blue) x" is rejected.
     */
    public static Optional<Spec> parse(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        int open = value.indexOf('(');
        int close = value.lastIndexOf(')');
        if (open <= 0 || close <= open || !value.substring(close + 1).isBlank()
                || !"linear-gradient".equals(value.substring(0, open).trim().toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }
        List<String> parts = CssParser.splitTopLevel(value.substring(open + 1, close), ',');
        if (parts.isEmpty()) {
            return Optional.empty();
        }
        // If the first argument is neither a keyword nor an angle, it is read as a colour stop and
        // the angle defaults to 180, which points downward.
        Optional<Double> explicitAngle = parseAngle(parts.get(0));
        double angle = explicitAngle.orElse(180.0);
        List<CssGradientStops.RawStop> rawStops = new ArrayList<>();
        for (int index = explicitAngle.isPresent() ? 1 : 0; index < parts.size(); index++) {
            CssGradientStops.parse(parts.get(index)).ifPresent(rawStops::add);
        }
        List<CssGradientStops.ColorStop> stops = CssGradientStops.normalize(rawStops);
        // A single colour, or stops that normalize to fewer than two entries, yields no gradient.
        return stops.size() < 2 ? Optional.empty() : Optional.of(new Spec(angle, stops));
    }

    /**
     * Reads only the colour of a stop string and drops its position.
     */
    static Optional<Integer> parseColorStop(String raw) {
        return CssGradientStops.parse(raw).map(CssGradientStops.RawStop::color);
    }

    /**
     * Keywords map to clockwise angles with 0 pointing up, and corner directions accept either
     * word order. Corners are fixed multiples of 45 degrees whatever the box's aspect ratio.
     */
    private static Optional<Double> parseAngle(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "to top" -> Optional.of(0.0);
            case "to top right", "to right top" -> Optional.of(45.0);
            case "to right" -> Optional.of(90.0);
            case "to bottom right", "to right bottom" -> Optional.of(135.0);
            case "to bottom" -> Optional.of(180.0);
            case "to bottom left", "to left bottom" -> Optional.of(225.0);
            case "to left" -> Optional.of(270.0);
            case "to top left", "to left top" -> Optional.of(315.0);
            default -> numericAngle(value);
        };
    }

    /**
     * A number needs a deg, turn or rad suffix, so a bare "90" is rejected. The result wraps into
     * 0–360; for example, "-0.25turn" gives -90, which becomes 270.
     */
    private static Optional<Double> numericAngle(String raw) {
        double scale;
        String number;
        if (raw.endsWith("deg")) { scale = 1.0; number = raw.substring(0, raw.length() - 3); }
        else if (raw.endsWith("turn")) { scale = 360.0; number = raw.substring(0, raw.length() - 4); }
        else if (raw.endsWith("rad")) { scale = 180.0 / Math.PI; number = raw.substring(0, raw.length() - 3); }
        else return Optional.empty();
        try {
            double value = Double.parseDouble(number.trim()) * scale;
            if (!Double.isFinite(value)) return Optional.empty();
            value %= 360.0;
            return Optional.of(value < 0.0 ? value + 360.0 : value);
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    public record ColorStop(int color, double position) {
    }

    /**
     * Keeps the package stop list for colour lookup and a parallel list of this class's own
     * ColorStop records for callers.
     */
    public static final class Spec {
        private final double angleDegrees;
        private final List<CssGradientStops.ColorStop> stops;
        private final List<ColorStop> publicStops;

        private Spec(double angleDegrees, List<CssGradientStops.ColorStop> stops) {
            this.angleDegrees = angleDegrees;
            this.stops = List.copyOf(stops);
            this.publicStops = stops.stream().map(stop -> new ColorStop(stop.color(), stop.position())).toList();
        }

        public double angleDegrees() {
            return angleDegrees;
        }

        public List<ColorStop> stops() {
            return publicStops;
        }

        public int startColor() {
            return stops.get(0).color();
        }

        public int endColor() {
            return stops.get(stops.size() - 1).color();
        }

        public int colorAt(double position) {
            return CssGradientStops.colorAt(stops, position);
        }

        /**
         * The direction is (sin, -cos) because y grows downward. halfExtent is the box's
         * half-projection onto that direction, so opposite corners land on 0 and 1. Example: 90
         * degrees in a 200 by 100 box gives a halfExtent of 100, and the point x 150 maps to 0.5 +
         * 50/200 = 0.75.
         */
        public double positionAt(double x, double y, double width, double height) {
            if (width <= 0.0 || height <= 0.0) {
                return 0.0;
            }
            double radians = Math.toRadians(angleDegrees);
            double directionX = Math.sin(radians);
            double directionY = -Math.cos(radians);
            double centreX = width * 0.5;
            double centreY = height * 0.5;
            double halfExtent = Math.abs(directionX) * width * 0.5 + Math.abs(directionY) * height * 0.5;
            // Prevents division by a near-zero gradient length.
            if (halfExtent <= 1e-06) {
                return 0.0;
            }
            return Math.max(0.0, Math.min(1.0, 0.5
                    + ((x - centreX) * directionX + (y - centreY) * directionY) / (2.0 * halfExtent)));
        }
    }
}
