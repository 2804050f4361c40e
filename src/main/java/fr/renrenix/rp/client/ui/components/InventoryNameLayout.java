/*
 * Chooses line breaks and a scale for a name drawn in a fixed box, using the caller's width
 * function in font units. A single line is kept if its glyphs would be at least 9 px tall or the
 * name has fewer than two code points. Otherwise break positions are collected, the two-line split
 * whose widest line is narrowest is chosen, and it replaces the single line only if it allows a
 * larger scale. When maximumLines is 3 or more, every three-line split is also tried.
 */
package fr.renrenix.rp.client.ui.components;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/** Choisit un retour à la ligne simple : une ligne si possible, sinon plusieurs lisibles. */
public final class InventoryNameLayout {
    /** Résultat géométrique : lignes, échelle et hauteur de ligne. */
    public record Layout(List<String> lines, float scale, float lineHeight) {}

    private InventoryNameLayout() {}

    public static Layout fit(String value, int width, int height, float fontHeight,
                             float preferredScale, ToDoubleFunction<String> measure) {
        // Callers of this overload get at most two lines.
        return fit(value, width, height, fontHeight, preferredScale, measure, 2);
    }

    public static Layout fit(String value, int width, int height, float fontHeight,
                             float preferredScale, ToDoubleFunction<String> measure,
                             int maximumLines) {
        // Null becomes empty text, and surrounding whitespace is stripped before measuring.
        String text = value == null ? "" : value.strip();
        // The single-line band is at most 15 px and at least 1 px, whatever the box height.
        float singleHeight = Math.min(15, Math.max(1, height));
        float singleScale = scale(List.of(text), width, singleHeight, fontHeight,
            preferredScale, measure);
        // Example with fontHeight 128 and preferred scale 0.115: height 15, width 200 and a name
        // measuring 1000 give min(0.115, 15/128, 0.2) = 0.115, so glyphs are 14.72 px tall, which
        // is at least 9, and one line is kept.
        if (singleScale * fontHeight >= 9f || text.codePointCount(0, text.length()) < 2) {
            return new Layout(List.of(text), singleScale, singleHeight);
        }

        List<Integer> boundaries = new ArrayList<>();
        // A break goes before a whitespace character or after a hyphen, and never at position 0.
        for (int i = 1; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))
                || text.charAt(i - 1) == '-' || text.charAt(i - 1) == '‐') {
                boundaries.add(i);
            }
        }
        // A name with no natural break may be split at any grapheme boundary except its two ends.
        if (boundaries.isEmpty()) {
            BreakIterator characters = BreakIterator.getCharacterInstance(Locale.ROOT);
            characters.setText(text);
            for (int i = characters.first(); i != BreakIterator.DONE; i = characters.next()) {
                if (i > 0 && i < text.length()) {
                    boundaries.add(i);
                }
            }
        }

        List<String> best = List.of(text);
        double bestWidth = Double.POSITIVE_INFINITY;
        // The comparison is strict, so on equal widths the earliest split wins.
        for (int boundary : boundaries) {
            String first = text.substring(0, boundary).stripTrailing();
            String second = text.substring(boundary).stripLeading();
            // Splits whose halves become empty after stripping are skipped.
            if (first.isEmpty() || second.isEmpty()) {
                continue;
            }
            double widest = Math.max(measure.applyAsDouble(first), measure.applyAsDouble(second));
            if (widest < bestWidth) {
                bestWidth = widest;
                best = List.of(first, second);
            }
        }
        // Each of the two lines gets half the full box height, which is not capped at 15 like the
        // single line.
        float lineHeight = (float) Math.max(1, height) / best.size();
        float fitted = scale(best, width, lineHeight, fontHeight, preferredScale, measure);
        Layout result = fitted > singleScale
            ? new Layout(best, fitted, lineHeight)
            : new Layout(List.of(text), singleScale, singleHeight);
        // Any maximumLines of 3 or more still tries at most three lines.
        if (maximumLines < 3) {
            return result;
        }

        // Every ordered pair of break positions is tried, which is quadratic in the number of
        // breaks.
        for (int first : boundaries) {
            for (int second : boundaries) {
                if (second <= first) {
                    continue;
                }
                List<String> candidate = List.of(
                    text.substring(0, first).stripTrailing(),
                    text.substring(first, second).strip(),
                    text.substring(second).stripLeading());
                if (candidate.stream().anyMatch(String::isEmpty)) {
                    continue;
                }
                // Each of three lines gets a third of the box height.
                float candidateHeight = Math.max(1, height) / 3f;
                float candidateScale = scale(candidate, width, candidateHeight, fontHeight,
                    preferredScale, measure);
                if (candidateScale > result.scale() + 0.000001f) {
                    result = new Layout(candidate, candidateScale, candidateHeight);
                }
            }
        }
        // En cas d'égalité, la césure naturelle précédente reste préférable à une troisième ligne.
        return result;
    }

    /**
     * Scale is the smallest of the preferred scale, the line height divided by the font height,
     * and the width divided by the widest line; width and widest are both floored at 1, so an
     * empty list or empty text cannot divide by zero.
     */
    private static float scale(List<String> lines, int width, float lineHeight,
                               float fontHeight, float preferred,
                               ToDoubleFunction<String> measure) {
        double widest = lines.stream().mapToDouble(measure).max().orElse(0);
        return (float) Math.min(Math.min(preferred, lineHeight / fontHeight),
            Math.max(1, width) / Math.max(1d, widest));
    }
}
