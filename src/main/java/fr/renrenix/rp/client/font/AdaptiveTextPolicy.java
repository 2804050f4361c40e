package fr.renrenix.rp.client.font;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Adaptive sizing and wrapping for controlled Renrenix interfaces.
 *
 * <p>Callers provide an available width and a real text-width measurer. The policy computes the
 * local scale compensating for the outer scale, observable width exhaustion, safe line height,
 * text-aware wrapping, and non-overflowing truncation.</p>
 */
public final class AdaptiveTextPolicy {
    private AdaptiveTextPolicy() {
    }

    public static final float MIN_LOCAL_SCALE = 0.72F;
    public static final float MAX_LOCAL_SCALE = 4.0F;
    /** Minimum physical-pixel multiplier for compact text. */
    public static final float READABILITY_SCALE = 1.0F;

    /** Minimum effective scale; currently independent of the viewport. */
    public static float minimumEffectiveScale(int viewportWidth, int viewportHeight) {
        return READABILITY_SCALE;
    }

    /** Converts an outer scale into the local scale that compensates for it. */
    public static float automaticLocalScale(float outerScale) {
        // The outer scale is clamped to [0.10, 1.0] before inverting, so the division stays finite
        // and its result is at least 1. For example, outer 0.5 gives 2.0, outer 0.05 gives 10 and
        // is capped at 4.0, and outer 2.0 gives 1.0.
        float safeOuter = clamp(outerScale, 0.10F, 1.0F);
        return clamp(1.0F / safeOuter, MIN_LOCAL_SCALE, MAX_LOCAL_SCALE);
    }

    /** Fits measured text to an available width using the automatic local scale. */
    public static Fit fit(
        int measuredWidth,
        int availableWidth,
        float outerScale,
        int viewportWidth,
        int viewportHeight
    ) {
        int safeMeasured = Math.max(0, measuredWidth);
        int safeAvailable = Math.max(1, availableWidth);
        float effectiveScale = automaticLocalScale(outerScale);
        // Physical width is converted into text units and floored, with a minimum of 1. For
        // example, 200 available at scale 2.0 gives 100, and the text overflows when measured
        // width exceeds that.
        int logicalAvailable = Math.max(1, (int) Math.floor(safeAvailable / effectiveScale));
        return new Fit(effectiveScale, logicalAvailable, safeMeasured > logicalAvailable);
    }

    /** Fits text to both width and vertical area. */
    public static Fit fitInBox(
        int measuredWidth,
        int availableWidth,
        int availableHeight,
        int fontHeight,
        float outerScale,
        int viewportWidth,
        int viewportHeight
    ) {
        Fit widthFit = fit(measuredWidth, availableWidth, outerScale, viewportWidth, viewportHeight);
        // A height of zero or less counts as 1. For example, an 18-pixel area with a 9-pixel font
        // gives 2.0.
        float heightLimitedScale = Math.max(1, availableHeight) / (float) Math.max(1, fontHeight);
        // The smaller of the width and height scales wins, but the clamp can push the result above
        // the height limit when that limit is below 0.72.
        float scale = clamp(Math.min(widthFit.localScale(), heightLimitedScale), MIN_LOCAL_SCALE, MAX_LOCAL_SCALE);
        // The logical width is recomputed from the final scale because the height limit may have
        // lowered it.
        int logicalWidth = Math.max(1, (int) Math.floor(Math.max(1, availableWidth) / scale));
        return new Fit(scale, logicalWidth, Math.max(0, measuredWidth) > logicalWidth);
    }

    /** Line height in Minecraft logical pixels, including a two-pixel gap multiplied by scale. */
    public static int scaledLineHeight(int fontHeight, float localScale) {
        // The two-pixel gap is added before scaling and the result is rounded up. For example,
        // font 9 at scale 1.5 gives 11 * 1.5 = 16.5, which becomes 17.
        int logicalLineHeight = Math.max(1, fontHeight) + 2;
        return Math.max(1, (int) Math.ceil(logicalLineHeight * localScale));
    }

    /** Conservative number of text lines that fit vertically in an area. */
    public static int maximumLines(int availableHeight, int fontHeight, float localScale) {
        // At least one line is always reported, even when the area is shorter than one line.
        return Math.max(1, Math.max(1, availableHeight) / scaledLineHeight(fontHeight, localScale));
    }

    /** Truncates with an ellipsis using a real measurer, so it cannot exceed the available width. */
    public static String ellipsize(String text, int availableWidth, ToIntFunction<String> measurer) {
        String safeText = text == null ? "" : text;
        int safeAvailable = Math.max(0, availableWidth);
        if (safeText.isEmpty() || measurer.applyAsInt(safeText) <= safeAvailable) {
            return safeText;
        }
        final String ellipsis = "…";
        // When even the ellipsis alone is too wide, the result is empty rather than overflowing.
        if (measurer.applyAsInt(ellipsis) > safeAvailable) {
            return "";
        }

        int codePoints = safeText.codePointCount(0, safeText.length());
        int low = 0;
        int high = codePoints;
        // This binary search finds the longest code-point prefix whose trimmed form plus the
        // ellipsis fits. A prefix of 0 always fits, because the ellipsis alone was checked above.
        while (low < high) {
            // The midpoint rounds up so that low always advances when high is low + 1; otherwise
            // the loop would not terminate.
            int middle = (low + high + 1) >>> 1;
            // Offsets are taken in code points so a surrogate pair is never cut in half.
            int end = safeText.offsetByCodePoints(0, middle);
            String candidate = stripTrailingWhitespace(safeText.substring(0, end)) + ellipsis;
            if (measurer.applyAsInt(candidate) <= safeAvailable) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        int end = safeText.offsetByCodePoints(0, low);
        return stripTrailingWhitespace(safeText.substring(0, end)) + ellipsis;
    }

    /**
     * Wraps by words with a real measurer. A single long word is split by measurable prefixes, so
     * it cannot spill past the available width.
     */
    public static List<String> wrap(
        String text,
        int availableWidth,
        int maximumLines,
        ToIntFunction<String> measurer
    ) {
        // Carriage returns become spaces, so CRLF input splits on LF alone.
        String safeText = text == null ? "" : text.replace('\r', ' ');
        int safeAvailable = Math.max(1, availableWidth);
        int safeMaximumLines = Math.max(1, maximumLines);
        List<String> result = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings, so text ending in a newline yields a final
        // blank paragraph.
        String[] paragraphs = safeText.split("\\n", -1);
        int consumed = 0;

        for (int i = 0; i < paragraphs.length; i++) {
            wrapParagraph(paragraphs[i], safeAvailable, measurer, result);
            consumed = i + 1;
            // A blank separator line goes between paragraphs only while the result is below the
            // line limit.
            if (i < paragraphs.length - 1 && result.size() < safeMaximumLines) {
                result.add("");
            }
            // A single long paragraph can push the result past the limit; the surplus is removed
            // below and marks the result as overflowing.
            if (result.size() >= safeMaximumLines) {
                break;
            }
        }

        if (result.isEmpty()) {
            result.add("");
        }
        boolean overflowed = result.size() > safeMaximumLines;
        while (result.size() > safeMaximumLines) {
            result.remove(result.size() - 1);
        }
        // Without surplus lines, truncation is inferred when a paragraph with visible content was
        // never wrapped because the line limit was reached.
        if (!overflowed && paragraphs.length > 0) {
            for (int j = consumed; j < paragraphs.length && !overflowed; j++) {
                overflowed = !paragraphs[j].isBlank();
            }
        }
        if (overflowed) {
            int last = result.size() - 1;
            // The ellipsis is appended and then passed through ellipsize, so the last line ends in
            // an ellipsis and stays within the width.
            result.set(last, ellipsize(result.get(last) + "…", safeAvailable, measurer));
        }
        return List.copyOf(result);
    }

    private static void wrapParagraph(
        String paragraph,
        int availableWidth,
        ToIntFunction<String> measurer,
        List<String> output
    ) {
        // Each paragraph is stripped, so a whitespace-only paragraph yields one empty line.
        String cleaned = paragraph == null ? "" : paragraph.strip();
        if (cleaned.isEmpty()) {
            output.add("");
            return;
        }

        StringBuilder line = new StringBuilder();
        // Words are split on runs of whitespace and rejoined with single spaces.
        for (String word : cleaned.split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (measurer.applyAsInt(candidate) <= availableWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }

            if (!line.isEmpty()) {
                output.add(line.toString());
                line.setLength(0);
            }
            if (measurer.applyAsInt(word) <= availableWidth) {
                line.append(word);
                continue;
            }

            // This word is wider than a whole line. Its leading chunks are emitted as full lines,
            // and the fitting tail becomes the start of the current line.
            splitLongWord(word, availableWidth, measurer, output, line);
        }
        if (!line.isEmpty()) {
            output.add(line.toString());
        }
    }

    private static void splitLongWord(
        String word,
        int availableWidth,
        ToIntFunction<String> measurer,
        List<String> output,
        StringBuilder remainder
    ) {
        String pending = word;
        // Each pass emits the longest fitting prefix, and at least one code point even if that
        // does not fit, so the loop always shrinks pending and ends.
        while (!pending.isEmpty() && measurer.applyAsInt(pending) > availableWidth) {
            int codePoints = pending.codePointCount(0, pending.length());
            int low = 1;
            int high = codePoints;
            while (low < high) {
                int middle = (low + high + 1) >>> 1;
                String candidate = pending.substring(0, pending.offsetByCodePoints(0, middle));
                if (measurer.applyAsInt(candidate) <= availableWidth) {
                    low = middle;
                } else {
                    high = middle - 1;
                }
            }
            int end = pending.offsetByCodePoints(0, Math.max(1, low));
            output.add(pending.substring(0, end));
            pending = pending.substring(end);
        }
        remainder.append(pending);
    }

    /**
     * Only trailing whitespace is removed, so no space sits before the ellipsis.
     */
    private static String stripTrailingWhitespace(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Fit result. The caller must multiply its base scale by {@code localScale}. */
    public record Fit(float localScale, int logicalWidth, boolean ellipsisRequired) {
    }
}
