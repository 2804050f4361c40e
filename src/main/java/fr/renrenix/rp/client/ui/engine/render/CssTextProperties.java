/*
 * Static helpers turn a ComputedStyle into the text decisions that measurement and painting both
 * need. These are the white-space mode, how raw text is normalized and then transformed, letter
 * and word spacing in pixels, and which word-break and overflow-wrap values are kept. Callers
 * should prepare text with the same WhiteSpace mode they later query for wrapping. They then feed
 * that text's glyph and separator counts to spacedWidth, so measured and painted widths agree. Two
 * integer helpers turn a box size into a wrap width in unscaled font units and into a count of
 * lines that fit completely.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.CssTextFeatures;
import fr.renrenix.rp.client.ui.engine.css.CssTextTransform;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;

import java.util.Objects;

/**
 * Resolved CSS whitespace, manual wrapping and spacing semantics.
 *
 * <p>Supplies the CSS decisions shared by measurement and painting:
 * white-space preservation/wrapping, word breaking, letter/word spacing,
 * and glyph and word-separator counts.</p>
 */
final class CssTextProperties {
    private CssTextProperties() {
    }

    /**
     * Dividing by the font scale gives the width in unscaled units, and the small epsilon keeps a
     * quotient such as 99.9999999 from flooring to 99. For example, a width of 200 at scale 2
     * gives 100. The scale is held at 0.01 or more, and the result is at least 1.
     */
    static int nativeWrapWidth(double contentWidth, double fontScale) {
        return Math.max(1, (int) Math.floor(contentWidth / Math.max(0.01, fontScale) + 1.0E-7));
    }

    /**
     * Only whole lines count: a height of 50 with a line height of 12 gives floor(4.17) = 4. Line
     * heights below 1 are treated as 1, and at least one line is returned even when the box is
     * shorter than a line.
     */
    static int completeLineCapacity(double contentHeight, double lineHeight) {
        return Math.max(1, (int) Math.floor((contentHeight + 1.0E-7) / Math.max(1.0, lineHeight)));
    }

    static WhiteSpace whiteSpace(ComputedStyle style) {
        return WhiteSpace.from(CssTextFeatures.WhiteSpace.parse(style.value("white-space", "normal")));
    }

    static String normalize(String raw, WhiteSpace mode) {
        return Objects.requireNonNull(mode, "mode").feature.normalizeText(raw);
    }

    /**
     * Whitespace is normalized before text-transform runs, so the transform sees text already
     * collapsed or preserved according to the mode.
     */
    static String prepare(String raw, WhiteSpace mode, ComputedStyle style) {
        return CssTextTransform.apply(normalize(raw, mode), style);
    }

    static double letterSpacing(ComputedStyle style, ResponsiveContext context, double fontSize) {
        String raw = style.value("letter-spacing", "normal").trim();
        // An empty value or normal means no extra spacing. Otherwise the value is resolved as a
        // horizontal length, with 0.0 passed as the fallback.
        if (raw.isEmpty() || "normal".equalsIgnoreCase(raw)) return 0.0;
        return LengthResolver.resolveOr(raw, LengthResolver.Axis.HORIZONTAL, fontSize, context, 0.0);
    }

    static double wordSpacing(ComputedStyle style, ResponsiveContext context, double fontSize) {
        String raw = style.value("word-spacing", "normal").trim();
        if (raw.isEmpty() || "normal".equalsIgnoreCase(raw)) return 0.0;
        return LengthResolver.resolveOr(raw, LengthResolver.Axis.HORIZONTAL, fontSize, context, 0.0);
    }

    static CssTextFeatures.WordBreak wordBreak(ComputedStyle style) {
        CssTextFeatures.WordBreak value = CssTextFeatures.WordBreak.parse(style.value("word-break", "normal"));
        // Only break-all is kept; every other parsed value collapses to NORMAL.
        return value == CssTextFeatures.WordBreak.BREAK_ALL ? value : CssTextFeatures.WordBreak.NORMAL;
    }

    static CssTextFeatures.OverflowWrap overflowWrap(ComputedStyle style) {
        CssTextFeatures.OverflowWrap value = CssTextFeatures.OverflowWrap.parse(style.value("overflow-wrap", "normal"));
        // Only break-word is kept; every other parsed value collapses to NORMAL.
        return value == CssTextFeatures.OverflowWrap.BREAK_WORD ? value : CssTextFeatures.OverflowWrap.NORMAL;
    }

    static CssTextFeatures.Decoration decoration(ComputedStyle style) {
        return CssTextFeatures.Decoration.parse(style.value("text-decoration", "none"));
    }

    /**
     * Letter spacing goes between glyphs, so n glyphs get n - 1 gaps: width 30 with 4 glyphs and
     * spacing 2 gives 36. With zero or one glyph the width is unchanged.
     */
    static double spacedWidth(double naturalWidth, int glyphCount, double spacing) {
        return naturalWidth + Math.max(0, glyphCount - 1) * spacing;
    }

    static double spacedWidth(double naturalWidth, int glyphCount, int wordSeparators, double letterSpacing,
                              double wordSpacing) {
        // Word spacing is added once per separator, on top of letter spacing, and a negative
        // separator count adds nothing.
        return spacedWidth(naturalWidth, glyphCount, letterSpacing) + Math.max(0, wordSeparators) * wordSpacing;
    }

    /**
     * Counts code points, so a surrogate pair counts as one glyph, and null counts as zero.
     */
    static int glyphCount(String value) {
        String safe = Objects.requireNonNullElse(value, "");
        return safe.codePointCount(0, safe.length());
    }

    static int wordSeparatorCount(String value) {
        String safe = Objects.requireNonNullElse(value, "");
        int count = 0;
        // Steps by code point so a supplementary character is tested whole. For "a b" followed by
        // a tab, a "c" and a final newline, the count is 2.
        for (int i = 0; i < safe.length(); ) {
            int cp = safe.codePointAt(i);
            i += Character.charCount(cp);
            if (isWordSeparator(cp)) count++;
        }
        return count;
    }

    static boolean isWordSeparator(int cp) {
        // Line feeds and carriage returns are not word separators; other whitespace is.
        return cp != '\n' && cp != '\r' && Character.isWhitespace(cp);
    }

    /**
     * Maps one to one onto CssTextFeatures.WhiteSpace and keeps that value, so normalization and
     * the wrapping and newline queries delegate to it.
     */
    enum WhiteSpace {
        NORMAL(CssTextFeatures.WhiteSpace.NORMAL),
        NOWRAP(CssTextFeatures.WhiteSpace.NOWRAP),
        PRE(CssTextFeatures.WhiteSpace.PRE),
        PRE_WRAP(CssTextFeatures.WhiteSpace.PRE_WRAP),
        PRE_LINE(CssTextFeatures.WhiteSpace.PRE_LINE);

        private final CssTextFeatures.WhiteSpace feature;

        WhiteSpace(CssTextFeatures.WhiteSpace feature) {
            this.feature = feature;
        }

        static WhiteSpace from(CssTextFeatures.WhiteSpace feature) {
            return switch (feature) {
                case NORMAL -> NORMAL;
                case NOWRAP -> NOWRAP;
                case PRE -> PRE;
                case PRE_WRAP -> PRE_WRAP;
                case PRE_LINE -> PRE_LINE;
            };
        }

        boolean wrapping() {
            return feature.wrapping();
        }

        boolean preservesNewlines() {
            return feature.preservesNewlines();
        }
    }

}
