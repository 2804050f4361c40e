/*
 * Estimates the intrinsic size of an element's content without a real font. A few tags get fixed
 * sizes, and `img` is sized from its `width` and `height` attributes. Any other element is
 * measured from its text: either its direct text children or, failing that, its `value` or
 * `placeholder` attribute, normalised by `white-space`. The natural width is the widest explicit
 * line, with each glyph counted as `fontSize * 0.56` plus letter and word spacing. The height is
 * `line-height` times a line count that `heuristicLines` derives from the available width. Form
 * controls then add padding and minimum sizes scaled by `cssPixelScale`.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.CssTextFeatures;
import fr.renrenix.rp.client.ui.engine.css.CssTextTransform;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;

import java.util.Locale;
import java.util.Objects;

/**
 * Mesure la taille intrinsèque du contenu d'un élément.
 *
 * <p>{@link #heuristic()} fournit une estimation sans police réelle : largeur de glyphe proportionnelle
 * à la taille de police et tailles fixes pour les éléments Minecraft.</p>
 */
@FunctionalInterface
public interface ContentMeasurer {

    /**
     * `availableWidth` may be infinite, zero or negative; the heuristic then wraps against the
     * text's own natural width instead.
     */
    IntrinsicSize measure(UiElement element, ComputedStyle style, double availableWidth, ResponsiveContext context);

    static ContentMeasurer heuristic() {
        return ContentMeasurer::measureHeuristically;
    }

    private static IntrinsicSize measureHeuristically(
            UiElement element,
            ComputedStyle style,
            double availableWidth,
            ResponsiveContext context) {
        String tag = element.tagName();
        // These tags get the same size whatever their style, text or available width.
        if ("mc-item".equals(tag) || "mc-item-slot".equals(tag) || "mc-player-head".equals(tag)) {
            return new IntrinsicSize(18, 18);
        }
        if ("mc-player".equals(tag)) {
            return new IntrinsicSize(120, 180);
        }
        if ("img".equals(tag)) {
            // The width resolves against the viewport width with a fallback of 16, and the height
            // falls back to that width. For example, width="32" with no height gives 32 by 32 at a
            // `cssPixelScale` of 1.
            double width = attributeLength(element.attribute("width"), context, 16, LengthResolver.Axis.HORIZONTAL);
            double height = attributeLength(element.attribute("height"), context, width, LengthResolver.Axis.VERTICAL);
            return new IntrinsicSize(width, height);
        }

        CssTextFeatures.WhiteSpace whiteSpace = CssTextFeatures.WhiteSpace.parse(style.value("white-space", "normal"));
        String text = whiteSpace.normalizeText(directText(element));
        // Only text taken from direct text children gets `text-transform`; the `value` or
        // `placeholder` fallback is measured untransformed.
        boolean rendererOwnedText = !text.isEmpty();
        if (!rendererOwnedText) {
            text = whiteSpace.normalizeText(firstNonBlank(
                    element.attribute("value"),
                    element.attribute("placeholder")));
        }
        if (rendererOwnedText) {
            text = CssTextTransform.apply(text, style);
        }

        // Percentages resolve against the viewport height, an unresolvable value gives 14, and the
        // result is never below 1.
        double fontSize = Math.max(1, LengthResolver.resolveOr(
                style.value("font-size", "14px"),
                LengthResolver.Axis.VERTICAL,
                context.viewportHeight(),
                context,
                14));
        double lineHeight = lineHeight(style.value("line-height", "1.25"), fontSize, context);
        double letterSpacing = spacing(style.value("letter-spacing", "normal"), fontSize, context);
        double wordSpacing = spacing(style.value("word-spacing", "normal"), fontSize, context);
        double naturalWidth = 0;
        // The `-1` limit keeps trailing empty lines. For example, "ab c" at font size 14 with no
        // spacing is 4 × 14 × 0.56 = 31.36 wide; the space counts as a glyph and also adds word
        // spacing.
        for (String line : text.split("\\n", -1)) {
            int glyphs = line.codePointCount(0, line.length());
            long spaces = line.codePoints().filter(ContentMeasurer::wordSeparator).count();
            naturalWidth = Math.max(naturalWidth, glyphs * fontSize * 0.56
                    + Math.max(0, glyphs - 1) * letterSpacing + spaces * wordSpacing);
        }

        // Falling back to the natural width means every explicit line fits, so each one counts as
        // exactly one line.
        double safeWidth = Double.isFinite(availableWidth) && availableWidth > 0 ? availableWidth : naturalWidth;
        int lines = heuristicLines(text, whiteSpace, style, fontSize, letterSpacing, wordSpacing, safeWidth);
        double height = lineHeight * lines;

        double density = context.cssPixelScale();
        // With a density of 1 and text width 31.36, the width becomes max(80, 47.36) = 80, and one
        // 17.5 px line gives a height of max(22, 25.5) = 25.5.
        if ("input".equals(tag)) {
            return new IntrinsicSize(
                    Math.max(80 * density, naturalWidth + 16 * density),
                    Math.max(22 * density, height + 8 * density));
        }
        if ("button".equals(tag)) {
            return new IntrinsicSize(
                    Math.max(48 * density, naturalWidth + 20 * density),
                    Math.max(22 * density, height + 8 * density));
        }
        if ("textarea".equals(tag)) {
            // The textarea reserves three times the text height, with at least 64 × density.
            return new IntrinsicSize(
                    Math.max(120 * density, naturalWidth + 16 * density),
                    Math.max(64 * density, height * 3));
        }
        // An element with no text is zero-sized even though `heuristicLines` reports one line for
        // empty text.
        return text.isEmpty() ? IntrinsicSize.ZERO : new IntrinsicSize(naturalWidth, height);
    }

    /**
     * Text nodes are concatenated in child order with no separator; text inside nested elements is
     * not included.
     */
    private static String directText(UiElement element) {
        StringBuilder result = new StringBuilder();
        for (UiNode child : element.children()) {
            if (child instanceof UiTextNode text
                    && !text.text().isEmpty()) {
                result.append(text.text());
            }
        }
        return result.toString();
    }

    private static int heuristicLines(
            String text,
            CssTextFeatures.WhiteSpace whiteSpace,
            ComputedStyle style,
            double fontSize,
            double letterSpacing,
            double wordSpacing,
            double availableWidth) {
        if (text.isEmpty()) {
            return 1;
        }
        String[] explicit = text.split("\\n", -1);
        // Non-wrapping modes count only explicit newlines.
        if (!whiteSpace.wrapping()) {
            return Math.max(1, explicit.length);
        }

        boolean arbitraryBreaks = CssTextFeatures.WordBreak.parse(
                style.value("word-break", "normal")) == CssTextFeatures.WordBreak.BREAK_ALL;
        boolean emergencyBreaks = CssTextFeatures.OverflowWrap.parse(
                style.value("overflow-wrap", "normal")) == CssTextFeatures.OverflowWrap.BREAK_WORD;
        double glyphWidth = fontSize * 0.56;
        int lines = 0;
        for (String line : explicit) {
            if (line.isEmpty()) {
                lines++;
                continue;
            }
            double lineWidth = estimatedWidth(line, glyphWidth, letterSpacing, wordSpacing);
            if (lineWidth <= availableWidth) {
                lines++;
            } else if (arbitraryBreaks || emergencyBreaks) {
                // With `break-all` or `break-word`, a line may break anywhere, so the count is
                // ceil(width / available). For example, 100 px in 40 px gives 3 lines; the divisor
                // is floored at 1 to avoid dividing by zero.
                lines += Math.max(1, (int) Math.ceil(lineWidth / Math.max(1.0, availableWidth)));
            } else {
                lines += normalWordLines(line, glyphWidth, letterSpacing, wordSpacing, availableWidth);
            }
        }
        return Math.max(1, lines);
    }

    /**
     * Packs words greedily on single spaces, adding a separator (glyph plus letter and word
     * spacing) only between words that share a line. A word wider than the line starts a new line
     * but is never split. For example, with 40 px available and a glyph width of 7.84, "abc de"
     * needs 23.52 + 7.84 + 15.68 = 47.04, so it takes 2 lines.
     */
    private static int normalWordLines(
            String line,
            double glyphWidth,
            double letterSpacing,
            double wordSpacing,
            double availableWidth) {
        int lines = 1;
        double used = 0;
        for (String word : line.split(" ", -1)) {
            double width = estimatedWidth(word, glyphWidth, letterSpacing, wordSpacing);
            double separator = used == 0 ? 0 : glyphWidth + letterSpacing + wordSpacing;
            if (used > 0 && used + separator + width > availableWidth) {
                lines++;
                used = width;
            } else {
                used += separator + width;
            }
        }
        return lines;
    }

    /**
     * This is the same formula as the natural-width loop, so a line that defines the natural width
     * always fits when wrapping falls back to it.
     */
    private static double estimatedWidth(String value, double glyphWidth, double letterSpacing, double wordSpacing) {
        int glyphs = value.codePointCount(0, value.length());
        long spaces = value.codePoints().filter(ContentMeasurer::wordSeparator).count();
        return glyphs * glyphWidth + Math.max(0, glyphs - 1) * letterSpacing + spaces * wordSpacing;
    }

    /**
     * Percentages resolve against the font size; "normal", an empty value or an unresolvable value
     * gives 0.
     */
    private static double spacing(String raw, double fontSize, ResponsiveContext context) {
        String value = Objects.requireNonNullElse(raw, "").trim();
        if (value.isEmpty() || "normal".equalsIgnoreCase(value)) {
            return 0;
        }
        return LengthResolver.resolveOr(value, LengthResolver.Axis.HORIZONTAL, fontSize, context, 0);
    }

    private static boolean wordSeparator(int codePoint) {
        // CR and LF are excluded, so only in-line whitespace earns word spacing.
        return codePoint != '\n' && codePoint != '\r' && Character.isWhitespace(codePoint);
    }

    /**
     * A unitless number multiplies the font size ("1.5" at 14 gives 21). Units, functions and
     * anything that fails to parse, such as "normal", go to `LengthResolver` with the font size as
     * the percentage base; failure falls back to 1.25 × font size, and the result is floored at 1.
     */
    private static double lineHeight(String raw, double fontSize, ResponsiveContext context) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        try {
            if (!clean.endsWith("px") && !clean.endsWith("%")
                    && !clean.endsWith("vw") && !clean.endsWith("vh")
                    && !clean.contains("(")) {
                return Math.max(1, Double.parseDouble(clean) * fontSize);
            }
        } catch (NumberFormatException ignored) {
        }
        return Math.max(1, LengthResolver.resolveOr(
                clean,
                LengthResolver.Axis.VERTICAL,
                fontSize,
                context,
                fontSize * 1.25));
    }

    /**
     * Percentages resolve against the viewport dimension for the axis; a missing or invalid
     * attribute yields `fallback` unscaled.
     */
    private static double attributeLength(String value, ResponsiveContext context, double fallback,
            LengthResolver.Axis axis) {
        return LengthResolver.resolveOr(
                value,
                axis,
                axis == LengthResolver.Axis.HORIZONTAL ? context.viewportWidth() : context.viewportHeight(),
                context,
                fallback);
    }

    /**
     * The second value is returned even if it is blank; only null becomes "".
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second == null ? "" : second;
    }
}
