/*
 * Parses CSS gradient color stops and places them on a 0–1 axis for color lookup. parse reads one
 * stop into a RawStop whose position is null when it is absent or not a percentage. normalize caps
 * the count and fills and orders the positions, producing ColorStop records. colorAt then blends
 * the two stops around a position, so its input should come from normalize, which yields ascending
 * positions and either no stops or at least two.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

final class CssGradientStops {
    private static final int MAX_STOPS = 16;
    /**
     * As in CssBorderPaint, a token counts as a color only if CssColor returns the same value
     * under both fallbacks.
     */
    private static final int FIRST_FALLBACK = 324508639;
    private static final int SECOND_FALLBACK = 610839776;

    private CssGradientStops() {
    }

    /**
     * Splits one CSS color-stop on its outer whitespace before delegating the
     * whole token, including nested rgb()/rgba() commas, to {@link CssColor}.
     */
    static Optional<RawStop> parse(String raw) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty()) return Optional.empty();
        String color = colorToken(value);
        if (color.isEmpty()) return Optional.empty();
        int first = CssColor.parse(color, FIRST_FALLBACK);
        int second = CssColor.parse(color, SECOND_FALLBACK);
        if (first != second) return Optional.empty();
        String suffix = value.substring(color.length()).trim();
        // Only a leading percentage counts as a position. "red 40px" keeps red with a null
        // position, which normalize treats as unspecified.
        Double position = suffix.isEmpty() ? null : percentage(firstToken(suffix)).orElse(null);
        return Optional.of(new RawStop(first, position));
    }

    /**
     * Fewer than two stops give an empty list. Past sixteen stops, the first fifteen and the last
     * are kept, so the gradient still ends on the authored last color.
     */
    static List<ColorStop> normalize(List<RawStop> raw) {
        if (raw.size() < 2) return List.of();
        int stopCount = Math.min(MAX_STOPS, raw.size());
        List<RawStop> bounded = raw.size() == stopCount
                ? raw
                : List.copyOf(new ArrayList<>(raw.subList(0, MAX_STOPS - 1)) {{
                    add(raw.get(raw.size() - 1));
                }});
        double[] positions = new double[stopCount];
        boolean[] specified = new boolean[stopCount];
        for (int index = 0; index < stopCount; index++) {
            Double position = bounded.get(index).position();
            if (position != null) {
                positions[index] = clamp(position);
                specified[index] = true;
            }
        }
        // Missing end positions default to 0 and 1, so every gap filled below has two known ends.
        if (!specified[0]) {
            positions[0] = 0.0;
            specified[0] = true;
        }
        if (!specified[stopCount - 1]) {
            positions[stopCount - 1] = 1.0;
            specified[stopCount - 1] = true;
        }
        // Specified positions may not go backward, so [0%, 50%, 20%] becomes 0, 0.5, 0.5.
        double floor = positions[0];
        for (int index = 1; index < stopCount; index++) {
            if (specified[index]) {
                positions[index] = Math.max(floor, positions[index]);
                floor = positions[index];
            }
        }
        // Unspecified stops are spaced evenly between the nearest specified ones, so null, null,
        // 60%, null becomes 0, 0.3, 0.6, 1.0.
        int previous = 0;
        for (int index = 1; index < stopCount; index++) {
            if (!specified[index]) continue;
            int gap = index - previous;
            double start = positions[previous];
            double end = positions[index];
            for (int offset = 1; offset < gap; offset++) {
                positions[previous + offset] = start + (end - start) * offset / gap;
            }
            previous = index;
        }
        List<ColorStop> result = new ArrayList<>(stopCount);
        for (int index = 0; index < stopCount; index++) {
            result.add(new ColorStop(bounded.get(index).color(), positions[index]));
        }
        return List.copyOf(result);
    }

    /**
     * Clamps the position to 0–1 and returns the first stop's color at or before that stop.
     * Otherwise it finds the first stop at or after the position and blends it with the stop
     * before. Past the last stop it returns the last color. With red at 0 and blue at 0.5,
     * position 0.25 blends the two halfway.
     */
    static int colorAt(List<ColorStop> stops, double position) {
        double clean = clamp(position);
        if (clean <= stops.get(0).position()) return stops.get(0).color();
        for (int index = 1; index < stops.size(); index++) {
            ColorStop right = stops.get(index);
            if (!(clean > right.position())) {
                ColorStop left = stops.get(index - 1);
                double span = right.position() - left.position();
                double local = span <= 0.0 ? 1.0 : (clean - left.position()) / span;
                return ShapeRenderer.interpolateArgb(left.color(), right.color(), local);
            }
        }
        return stops.get(stops.size() - 1).color();
    }

    private static Optional<Double> percentage(String raw) {
        String clean = raw.trim().toLowerCase(Locale.ROOT);
        if (!clean.endsWith("%")) return Optional.empty();
        try {
            // "50%" gives 0.5; values outside 0–100 percent pass through here and are clamped in
            // normalize.
            double parsed = Double.parseDouble(clean.substring(0, clean.length() - 1));
            return Double.isFinite(parsed) ? Optional.of(parsed / 100.0) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * An rgb() or rgba() token runs to its matching closing parenthesis, so spaces inside it are
     * kept. An unclosed one gives an empty string, which parse rejects. Any other color ends at
     * the first whitespace.
     */
    private static String colorToken(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("rgb(") || lower.startsWith("rgba(")) {
            int depth = 0;
            for (int index = 0; index < value.length(); index++) {
                char current = value.charAt(index);
                if (current == '(') depth++;
                else if (current == ')' && --depth == 0) return value.substring(0, index + 1).trim();
            }
            return "";
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) return value.substring(0, index).trim();
        }
        return value;
    }

    private static String firstToken(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) return value.substring(0, index);
        }
        return value;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    record RawStop(int color, Double position) {}

    record ColorStop(int color, double position) {}
}
