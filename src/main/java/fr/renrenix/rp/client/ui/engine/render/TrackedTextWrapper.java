/*
 * Wraps styled text into lines no wider than a pixel limit while charging the extra letter and
 * word spacing that the renderer's own wrapping does not count. Both wrap entry points build a
 * per-code-point advance function from the renderer's font storage, pass it to wrapVisitable or
 * wrapCssVisitable, and convert the resulting lines through class_2477. When spacing is
 * negligible, the native splitter runs unchanged. Otherwise widths are scaled by PRECISION and fed
 * to a class_5225 splitter. For the CSS break modes that splitter path does not cover, the text is
 * measured glyph by glyph instead.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.CssTextFeatures;
import fr.renrenix.rp.mixin.TextRendererAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2477;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

final class TrackedTextWrapper {
    /**
     * Fixed-point scale: advances and the limit are multiplied by 1024, so fractional spacing
     * survives the int limit the splitter takes; 0.5 pixels becomes 512 units.
     */
    private static final double PRECISION = 1024.0D;
    /**
     * Spacing whose magnitude is below this counts as none and takes the native wrapping path.
     */
    private static final double EPSILON = 0.001D;

    private TrackedTextWrapper() {
    }

    /**
     * Non-finite letter spacing counts as zero, and on the native path a width below 1 is raised
     * to 1.
     */
    static List<class_5481> wrap(class_327 renderer, class_5348 text, int maximumWidth, double letterSpacing) {
        class_327 source = Objects.requireNonNull(renderer, "renderer");
        class_5348 sourceText = Objects.requireNonNullElse(text, class_5348.field_25310);
        double safeSpacing = finiteSpacing(letterSpacing);
        if (Math.abs(safeSpacing) < EPSILON) {
            // With negligible spacing, the renderer's own wrapping needs no custom advance
            // function.
            return source.method_1728(sourceText, Math.max(1, maximumWidth));
        }

        TextRendererAccessor fonts = (TextRendererAccessor) source;
        boolean validateAdvance = fonts.renrenix$getValidateAdvance();
        // Measures one code point with the same font storage and advance-validation flag the
        // renderer itself uses, read through TextRendererAccessor; a null style falls back to the
        // default style.
        class_5225.class_5231 advance = (codePoint, style) -> {
            class_2583 safeStyle = Objects.requireNonNullElse(style, class_2583.field_24360);
            return fonts.renrenix$getFontStorage(safeStyle.method_27708())
                    .method_2011(codePoint, validateAdvance)
                    .method_16798(safeStyle.method_10984());
        };
        List<class_5348> lines = wrapVisitable(sourceText, maximumWidth, safeSpacing, advance);
        // Lines are converted through the class_2477 instance's method_30933 and copied into an
        // unmodifiable list.
        return List.copyOf(class_2477.method_10517().method_30933(lines));
    }

    /**
     * Unlike the other overload, this one never falls back to the renderer's native wrapping, even
     * at zero spacing, because word-break and overflow-wrap must still apply.
     */
    static List<class_5481> wrap(class_327 renderer,
                                 class_5348 text,
                                 int maximumWidth,
                                 double letterSpacing,
                                 double wordSpacing,
                                 CssTextFeatures.WordBreak wordBreak,
                                 CssTextFeatures.OverflowWrap overflowWrap,
                                 boolean preserveSpaces) {
        class_327 source = Objects.requireNonNull(renderer, "renderer");
        class_5348 sourceText = Objects.requireNonNullElse(text, class_5348.field_25310);
        TextRendererAccessor fonts = (TextRendererAccessor) source;
        boolean validateAdvance = fonts.renrenix$getValidateAdvance();
        class_5225.class_5231 advance = (codePoint, style) -> {
            class_2583 safeStyle = Objects.requireNonNullElse(style, class_2583.field_24360);
            return fonts.renrenix$getFontStorage(safeStyle.method_27708())
                    .method_2011(codePoint, validateAdvance)
                    .method_16798(safeStyle.method_10984());
        };
        List<class_5348> lines = wrapCssVisitable(sourceText,
                maximumWidth,
                letterSpacing,
                wordSpacing,
                advance,
                wordBreak,
                overflowWrap,
                preserveSpaces);
        return List.copyOf(class_2477.method_10517().method_30933(lines));
    }

    /**
     * Same letter-spacing logic as the first wrap, but it takes the advance function directly
     * instead of a renderer.
     */
    static List<class_5348> wrapVisitable(class_5348 text,
                                          int maximumWidth,
                                          double letterSpacing,
                                          class_5225.class_5231 nativeAdvance) {
        class_5348 sourceText = Objects.requireNonNullElse(text, class_5348.field_25310);
        class_5225.class_5231 nativeAdvanceSource = Objects.requireNonNull(nativeAdvance, "nativeAdvance");
        double safeSpacing = finiteSpacing(letterSpacing);
        if (Math.abs(safeSpacing) < EPSILON) {
            return List.copyOf(new class_5225(nativeAdvanceSource).method_27495(sourceText,
                    Math.max(1, maximumWidth),
                    class_2583.field_24360));
        }
        // Each glyph costs its native width plus one trailing spacing, scaled; a 6-pixel glyph
        // with 0.5 spacing costs 6656 units.
        class_5225 splitter = new class_5225((codePoint, style) -> scaledAdvance(nativeAdvanceSource.getWidth(codePoint, style) + safeSpacing));
        // The limit is widened by one spacing because the last glyph's trailing spacing is never
        // painted: width 100 with spacing 0.5 becomes 100.5, or 102912 units, so glyphs painting
        // exactly 100 pixels still fit.
        int scaledWidth = scaledLimit(maximumWidth + safeSpacing);
        return List.copyOf(splitter.method_27495(sourceText, scaledWidth, class_2583.field_24360));
    }

    /**
     * Wraps honouring word-break, overflow-wrap, word spacing and whether separators are
     * preserved; null modes default to NORMAL.
     */
    static List<class_5348> wrapCssVisitable(class_5348 text,
                                             int maximumWidth,
                                             double letterSpacing,
                                             double wordSpacing,
                                             class_5225.class_5231 nativeAdvance,
                                             CssTextFeatures.WordBreak wordBreak,
                                             CssTextFeatures.OverflowWrap overflowWrap,
                                             boolean preserveSpaces) {
        class_5348 sourceText = Objects.requireNonNullElse(text, class_5348.field_25310);
        class_5225.class_5231 nativeAdvanceSource = Objects.requireNonNull(nativeAdvance, "nativeAdvance");
        double safeLetterSpacing = finiteSpacing(letterSpacing);
        double safeWordSpacing = finiteSpacing(wordSpacing);
        CssTextFeatures.WordBreak safeWordBreak = Objects.requireNonNullElse(wordBreak, CssTextFeatures.WordBreak.NORMAL);
        CssTextFeatures.OverflowWrap safeOverflowWrap = Objects.requireNonNullElse(overflowWrap, CssTextFeatures.OverflowWrap.NORMAL);

        // With overflow-wrap BREAK_WORD and any word-break other than BREAK_ALL, the scaled
        // splitter does the wrapping, and word spacing is folded into each separator's advance.
        if (safeWordBreak != CssTextFeatures.WordBreak.BREAK_ALL
                && safeOverflowWrap == CssTextFeatures.OverflowWrap.BREAK_WORD) {
            class_5225 splitter = new class_5225((codePoint, style) -> {
                double separator = CssTextProperties.isWordSeparator(codePoint) ? safeWordSpacing : 0.0D;
                return scaledAdvance(nativeAdvanceSource.getWidth(codePoint, style) + safeLetterSpacing + separator);
            });
            // Only letter spacing widens the limit, because word spacing is already charged on the
            // separators themselves.
            int scaledWidth = scaledLimit(Math.max(1, maximumWidth) + safeLetterSpacing);
            return List.copyOf(splitter.method_27495(sourceText, scaledWidth, class_2583.field_24360));
        }

        // Every other mode combination is measured glyph by glyph in real pixels, without
        // PRECISION scaling.
        List<Glyph> glyphs = glyphs(sourceText, nativeAdvanceSource);
        if (glyphs.isEmpty()) {
            // Empty text yields one empty line rather than no lines.
            return List.of(class_5348.field_25310);
        }

        List<class_5348> result = new ArrayList<>();
        int start = 0;
        int safeMaximumWidth = Math.max(1, maximumWidth);
        // Each pass emits one line over [start, end) and resumes at next, which lies beyond end
        // when trailing separators were trimmed.
        while (start < glyphs.size()) {
            int end = glyphs.size();
            int next = glyphs.size();
            // Index just after the latest separator in this line, or -1 when there is none;
            // breaking there keeps the separator on this line until trimming.
            int lastSeparator = -1;
            double measured = 0.0D;

            for (int index = start; index < glyphs.size(); index++) {
                Glyph glyph = glyphs.get(index);
                measured += glyph.advance()
                        + safeLetterSpacing
                        + (CssTextProperties.isWordSeparator(glyph.codePoint()) ? safeWordSpacing : 0.0D);
                if (CssTextProperties.isWordSeparator(glyph.codePoint())) {
                    lastSeparator = index + 1;
                }

                // The current glyph's trailing letter spacing is not painted, so it is left out of
                // the fit test.
                double painted = measured - safeLetterSpacing;
                if (painted <= safeMaximumWidth) {
                    continue;
                }

                // On overflow, BREAK_ALL cuts before the overflowing glyph, but keeps that glyph
                // when it is the first on the line, so every line holds at least one glyph.
                if (safeWordBreak == CssTextFeatures.WordBreak.BREAK_ALL) {
                    end = index == start ? index + 1 : index;
                    next = end;
                    break;
                }
                // Example: width 20, glyphs a, b, space, c, d each 6 wide and no spacing. At c the
                // total reaches 24 > 20 with lastSeparator 3, so the line is "ab" after trimming
                // and the next line starts at 3.
                if (lastSeparator > start) {
                    end = preserveSpaces ? lastSeparator : trimTrailingSpaces(glyphs, start, lastSeparator);
                    next = lastSeparator;
                    break;
                }
                // If neither this nor a separator applies, scanning continues past the limit, so
                // an overlong word stays whole and the line ends at the first separator after it,
                // or at the end of the text.
                if (safeOverflowWrap == CssTextFeatures.OverflowWrap.BREAK_WORD) {
                    end = index == start ? index + 1 : index;
                    next = end;
                    break;
                }
            }

            // Catches a line that would be empty, such as separators-only content that trimming
            // removed; forcing one glyph keeps the loop advancing.
            if (end <= start) {
                end = Math.min(glyphs.size(), start + 1);
                next = end;
            }
            result.add(toVisitable(glyphs, start, end));
            start = next;
            // Separators at the start of a following line are skipped unless spaces are preserved;
            // leading separators on the first line are kept.
            if (!preserveSpaces) {
                while (start < glyphs.size() && CssTextProperties.isWordSeparator(glyphs.get(start).codePoint())) {
                    start++;
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Flattens the text into one Glyph per code point, so surrogate pairs stay whole, each with
     * its native advance; returning empty lets the visit run to the end.
     */
    private static List<Glyph> glyphs(class_5348 text, class_5225.class_5231 nativeAdvance) {
        List<Glyph> result = new ArrayList<>();
        text.method_27658((style, literal) -> {
            class_2583 safeStyle = Objects.requireNonNullElse(style, class_2583.field_24360);
            int index = 0;
            while (index < literal.length()) {
                int codePoint = literal.codePointAt(index);
                index += Character.charCount(codePoint);
                result.add(new Glyph(codePoint, safeStyle, nativeAdvance.getWidth(codePoint, safeStyle)));
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return List.copyOf(result);
    }

    /**
     * Moves end back over separators but never below start.
     */
    private static int trimTrailingSpaces(List<Glyph> glyphs, int start, int end) {
        int result = end;
        while (result > start && CssTextProperties.isWordSeparator(glyphs.get(result - 1).codePoint())) {
            result--;
        }
        return result;
    }

    /**
     * Rebuilds text for glyphs [start, end), merging each run of equal style into one styled part;
     * an empty range yields the empty text.
     */
    private static class_5348 toVisitable(List<Glyph> glyphs, int start, int end) {
        List<class_5348> parts = new ArrayList<>();
        class_2583 currentStyle = null;
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < end; index++) {
            Glyph glyph = glyphs.get(index);
            if (currentStyle != null && !currentStyle.equals(glyph.style())) {
                parts.add(class_5348.method_29431(builder.toString(), currentStyle));
                builder.setLength(0);
            }
            currentStyle = glyph.style();
            builder.appendCodePoint(glyph.codePoint());
        }
        if (!builder.isEmpty()) {
            parts.add(class_5348.method_29431(builder.toString(), currentStyle == null ? class_2583.field_24360 : currentStyle));
        }
        return parts.isEmpty() ? class_5348.field_25310 : class_5348.method_29432(parts);
    }

    /**
     * Non-finite results become 0 and others are clamped to the float range, so the splitter never
     * receives an infinity.
     */
    private static float scaledAdvance(double advance) {
        double scaled = advance * PRECISION;
        if (!Double.isFinite(scaled)) {
            return 0.0F;
        }
        return (float) Math.max(-Float.MAX_VALUE, Math.min(Float.MAX_VALUE, scaled));
    }

    /**
     * Non-finite results, or results at or below 1 unit, become 1 so the limit stays positive;
     * large results are capped at Integer.MAX_VALUE.
     */
    private static int scaledLimit(double width) {
        double scaled = width * PRECISION;
        if (!Double.isFinite(scaled) || scaled <= 1.0D) {
            return 1;
        }
        return (int) Math.min((long) Integer.MAX_VALUE, Math.round(scaled));
    }

    private static double finiteSpacing(double spacing) {
        return Double.isFinite(spacing) ? spacing : 0.0D;
    }

    /**
     * Advance is the unscaled native width, before any spacing is added.
     */
    private record Glyph(int codePoint, class_2583 style, double advance) {
    }
}
