/*
 * Supplies intrinsic sizes to layout through the ContentMeasurer interface. Some custom tags get
 * fixed sizes, while SVG roots and img are sized from their attributes. Any other element is sized
 * from its direct text, or failing that its value or placeholder, prepared for its white-space
 * mode. That text's native width from TextMetrics is scaled to the CSS font size and widened by
 * letter and word spacing, and its line count comes from wrapping at the available width. Buttons,
 * inputs and textareas then add padding and minimum sizes scaled by the context's cssPixelScale.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.CssTextFeatures;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.layout.ContentMeasurer;
import fr.renrenix.rp.client.ui.engine.layout.IntrinsicSize;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.ResponsiveContext;
import fr.renrenix.rp.client.ui.engine.svg.SvgElements;
import fr.renrenix.rp.client.ui.engine.svg.SvgViewBox;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;

public final class MinecraftContentMeasurer implements ContentMeasurer {
    /**
     * All width and wrap queries go through this and are answered in the font's native pixels.
     */
    private final TextMetrics textMetrics;

    public MinecraftContentMeasurer(class_327 textRenderer) {
        this(nativeTextMetrics(Objects.requireNonNull(textRenderer, "textRenderer")));
    }

    /**
     * Package-private constructor lets code in this package supply its own TextMetrics instead of
     * a live renderer.
     */
    MinecraftContentMeasurer(TextMetrics textMetrics) {
        this.textMetrics = Objects.requireNonNull(textMetrics, "textMetrics");
    }

    @Override
    public IntrinsicSize measure(UiElement element, ComputedStyle style, double availableWidth, ResponsiveContext context) {
        String tag = element.tagName();
        // Fixed sizes that ignore style, available width and density.
        if ("mc-item".equals(tag) || "mc-item-slot".equals(tag) || "mc-player-head".equals(tag)) {
            return new IntrinsicSize(18, 18);
        }
        if ("mc-player".equals(tag)) return new IntrinsicSize(120, 180);
        if ("mc-progress".equals(tag)) return new IntrinsicSize(100, 10);
        if (SvgElements.isRoot(tag)) {
            return svgIntrinsicSize(element, context);
        }
        if ("img".equals(tag)) {
            // The height falls back to the resolved width, so an img with neither attribute is
            // 16x16, and a width resolving to 32 with no height gives 32x32.
            double width = attributeLength(
                element.attribute("width"), context, 16.0, LengthResolver.Axis.HORIZONTAL
            );
            double height = attributeLength(
                element.attribute("height"), context, width, LengthResolver.Axis.VERTICAL
            );
            return new IntrinsicSize(width, height);
        }

        // Only text nodes that are direct children are counted; text inside nested elements adds
        // nothing here.
        String directText = directText(element);
        String fallbackText = firstNonBlank(element.attribute("value"), element.attribute("placeholder"));
        CssTextProperties.WhiteSpace whiteSpace = CssTextProperties.whiteSpace(style);
        String preparedDirect = CssTextProperties.prepare(directText, whiteSpace, style);
        // Controls skip this early exit so they still receive their minimum size when empty.
        if (preparedDirect.isEmpty() && fallbackText.isBlank() && !hasControlIntrinsicSize(tag)) {
            return IntrinsicSize.ZERO;
        }

        // Fallback text only passes through normalize for the white-space mode, while direct text
        // passes through prepare, which also receives the style.
        String text = preparedDirect.isEmpty()
            ? CssTextProperties.normalize(fallbackText, whiteSpace)
            : preparedDirect;
        // Font size defaults to 14px and is floored at 1, which keeps the scale below positive.
        double fontSize = Math.max(1.0, LengthResolver.resolveOr(
            style.value("font-size", "14px"), LengthResolver.Axis.VERTICAL,
            context.viewportHeight(), context, 14.0
        ));
        RenrenixFontRegistry.ResolvedFont font = RenrenixFontRegistry.resolve(
            style.value("font-family", "Renrenix Sans"), style.value("font-weight", "normal"),
            fontSize, context
        );
        // Maps native font pixels to CSS pixels: an 18px font whose native pixel size is 9 gives
        // scale 2, so a native width of 50 becomes 100.
        double scale = fontSize / font.nativePixelSize();
        class_2561 styledText = CssFontFamily.text(
            text, font.provider(), style.value("font-weight", "normal")
        );
        int nativeWidth = textMetrics.width(styledText);
        double naturalWidth = nativeWidth * scale;
        double letterSpacing = CssTextProperties.letterSpacing(style, context, fontSize);
        double wordSpacing = CssTextProperties.wordSpacing(style, context, fontSize);
        naturalWidth = CssTextProperties.spacedWidth(
            naturalWidth,
            CssTextProperties.glyphCount(text),
            CssTextProperties.wordSeparatorCount(text),
            letterSpacing, wordSpacing
        );
        // With preserved newlines, the first figure measured every line as one run, so it is
        // replaced by the width of the widest line.
        if (whiteSpace.preservesNewlines()) {
            naturalWidth = preformattedWidth(
                text, style, font.provider(), scale, letterSpacing, wordSpacing
            );
        }
        double lineHeight = lineHeight(style.value("line-height", "1.25"), fontSize, context);
        // A missing, infinite or non-positive width falls back to the natural width, so
        // unconstrained text is measured as fitting.
        double safeWidth = Double.isFinite(availableWidth) && availableWidth > 0.0
            ? availableWidth : naturalWidth;
        int wrapWidth = CssTextProperties.nativeWrapWidth(safeWidth, scale);
        // Empty text counts as one line. Without wrapping, preserved newlines give one line per
        // newline-separated segment, where split with -1 keeps trailing empties so "a\n" counts 2.
        // With wrapping, text that fits counts 1, and anything else is wrapped per line or as a
        // whole. Spacing is converted to native units by dividing by the scale, floored at 0.01.
        int lines = text.isEmpty() ? 1
            : !whiteSpace.wrapping()
                ? whiteSpace.preservesNewlines()
                    ? Math.max(1, text.split("\\n", -1).length)
                    : 1
                : fitsNaturallyOnOneLine(text, nativeWidth, wrapWidth, naturalWidth, safeWidth)
                    ? 1
                    : whiteSpace.preservesNewlines()
                        ? preformattedLines(
                            text, style, font.provider(), wrapWidth, scale,
                            letterSpacing, wordSpacing, whiteSpace
                        )
                        : textMetrics.cssWrappedLineCount(
                            styledText, wrapWidth,
                            letterSpacing / Math.max(0.01, scale),
                            wordSpacing / Math.max(0.01, scale),
                            CssTextProperties.wordBreak(style),
                            CssTextProperties.overflowWrap(style),
                            false
                        );
        // For example, a line height of 17.5 over 2 lines gives 35.
        double height = lineHeight * lines;
        double density = context.cssPixelScale();
        return switch (tag) {
            // At density 1, a natural width of 40 and height of 17.5 give max(48, 60) = 60 by
            // max(22, 25.5) = 25.5.
            case "button" -> new IntrinsicSize(
                Math.max(48.0 * density, naturalWidth + 20.0 * density),
                Math.max(22.0 * density, height + 8.0 * density)
            );
            case "input" -> new IntrinsicSize(
                Math.max(80.0 * density, naturalWidth + 16.0 * density),
                Math.max(22.0 * density, height + 8.0 * density)
            );
            // Textarea height is three times the text height, with at least 64 CSS pixels scaled
            // by density.
            case "textarea" -> new IntrinsicSize(
                Math.max(120.0 * density, naturalWidth + 16.0 * density),
                Math.max(64.0 * density, height * 3.0)
            );
            // Keeps empty prepared text from reporting a one-line height for ordinary elements.
            default -> text.isEmpty() ? IntrinsicSize.ZERO : new IntrinsicSize(naturalWidth, height);
        };
    }

    /**
     * Concatenates direct text children in child order with no separator between them.
     */
    private static String directText(UiElement element) {
        StringBuilder result = new StringBuilder();
        for (UiNode child : element.children()) {
            if (child instanceof UiTextNode textNode && !textNode.text().isEmpty()) {
                result.append(textNode.text());
            }
        }
        return result.toString();
    }

    private static boolean hasControlIntrinsicSize(String tag) {
        return "input".equals(tag) || "button".equals(tag) || "textarea".equals(tag);
    }

    /**
     * Starts from 300x150, takes the viewBox size as the fallback only when the attribute exists,
     * and lets explicit width and height override either.
     */
    private static IntrinsicSize svgIntrinsicSize(UiElement element, ResponsiveContext context) {
        double fallbackWidth = 300.0;
        double fallbackHeight = 150.0;
        try {
            SvgViewBox viewBox = SvgViewBox.parse(
                element.attribute("viewbox"), fallbackWidth, fallbackHeight
            );
            if (element.hasAttribute("viewbox")) {
                fallbackWidth = viewBox.width();
                fallbackHeight = viewBox.height();
            }
        } catch (IllegalArgumentException ignored) {
            // A malformed viewBox does not make the whole UI invalid.
        }
        double width = attributeLength(
            element.attribute("width"), context, fallbackWidth, LengthResolver.Axis.HORIZONTAL
        );
        double height = attributeLength(
            element.attribute("height"), context, fallbackHeight, LengthResolver.Axis.VERTICAL
        );
        return new IntrinsicSize(width, height);
    }

    /**
     * A newline always forces the wrapping path. Both native and CSS widths are checked because
     * spacing can push the CSS width past the available width while the native width still fits.
     */
    private static boolean fitsNaturallyOnOneLine(
        String text, int nativeWidth, int wrapWidth,
        double naturalWidth, double availableWidth
    ) {
        return text.indexOf('\n') < 0
            && nativeWidth <= wrapWidth
            && naturalWidth <= availableWidth;
    }

    /**
     * A bare number is a multiple of the font size, so "1.25" at 16px gives 20. Values ending in
     * px, %, vw or vh, containing "(", or failing to parse go to LengthResolver relative to the
     * font size, with 1.25 times the font size as fallback. The result is floored at 1.
     */
    private static double lineHeight(String raw, double fontSize, ResponsiveContext context) {
        String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        try {
            if (!clean.endsWith("px") && !clean.endsWith("%") && !clean.endsWith("vw")
                && !clean.endsWith("vh") && !clean.contains("(")) {
                return Math.max(1.0, Double.parseDouble(clean) * fontSize);
            }
        } catch (NumberFormatException ignored) {
            // Resolve as a CSS length below.
        }
        return Math.max(1.0, LengthResolver.resolveOr(
            clean, LengthResolver.Axis.VERTICAL, fontSize, context, fontSize * 1.25
        ));
    }

    /**
     * Measures each newline-separated line with its own glyph and separator counts and keeps the
     * widest spaced width.
     */
    private double preformattedWidth(
        String text, ComputedStyle style, class_2960 provider, double scale,
        double letterSpacing, double wordSpacing
    ) {
        double width = 0.0D;
        for (String line : text.split("\\n", -1)) {
            class_2561 styledLine = CssFontFamily.text(
                line, provider, style.value("font-weight", "normal")
            );
            width = Math.max(width, CssTextProperties.spacedWidth(
                textMetrics.width(styledLine) * scale,
                CssTextProperties.glyphCount(line),
                CssTextProperties.wordSeparatorCount(line),
                letterSpacing, wordSpacing
            ));
        }
        return width;
    }

    /**
     * Each empty line counts as one line without a wrap query, and spaces are preserved only for
     * PRE_WRAP; the total is at least 1.
     */
    private int preformattedLines(
        String text, ComputedStyle style, class_2960 provider, int wrapWidth,
        double scale, double letterSpacing, double wordSpacing,
        CssTextProperties.WhiteSpace whiteSpace
    ) {
        int lines = 0;
        for (String line : text.split("\\n", -1)) {
            if (line.isEmpty()) {
                lines++;
                continue;
            }
            class_2561 styledLine = CssFontFamily.text(
                line, provider, style.value("font-weight", "normal")
            );
            lines += textMetrics.cssWrappedLineCount(
                styledLine, wrapWidth,
                letterSpacing / Math.max(0.01, scale),
                wordSpacing / Math.max(0.01, scale),
                CssTextProperties.wordBreak(style),
                CssTextProperties.overflowWrap(style),
                whiteSpace == CssTextProperties.WhiteSpace.PRE_WRAP
            );
        }
        return Math.max(1, lines);
    }

    /**
     * Relative values resolve against the viewport width for the horizontal axis and the viewport
     * height for the vertical one.
     */
    private static double attributeLength(
        String raw, ResponsiveContext context, double fallback,
        LengthResolver.Axis axis
    ) {
        return LengthResolver.resolveOr(
            raw, axis, axis == LengthResolver.Axis.HORIZONTAL
                ? context.viewportWidth() : context.viewportHeight(),
            context, fallback
        );
    }

    /**
     * Returns the second value whenever the first is null or blank, even if the second is blank
     * too; two nulls give "".
     */
    private static String firstNonBlank(String first, String second) {
        return first != null && !first.isBlank() ? first : Objects.requireNonNullElse(second, "");
    }

    /**
     * Adapts the live renderer; both wrap counts are floored at 1, so a wrap that yields no lines
     * still counts as one line.
     */
    private static TextMetrics nativeTextMetrics(class_327 textRenderer) {
        return new TextMetrics() {
            @Override public int width(class_2561 styledText) {
                return textRenderer.method_27525(styledText);
            }

            @Override public int wrappedLineCount(class_2561 styledText, int wrapWidth) {
                return Math.max(1, textRenderer.method_1728(styledText, wrapWidth).size());
            }

            @Override public int cssWrappedLineCount(
                class_2561 styledText, int wrapWidth, double letterSpacing,
                double wordSpacing, CssTextFeatures.WordBreak wordBreak,
                CssTextFeatures.OverflowWrap overflowWrap, boolean preserveSpaces
            ) {
                return Math.max(1, TrackedTextWrapper.wrap(
                    textRenderer, styledText, wrapWidth, letterSpacing, wordSpacing,
                    wordBreak, overflowWrap, preserveSpaces
                ).size());
            }
        };
    }

    interface TextMetrics {
        int width(class_2561 styledText);

        int wrappedLineCount(class_2561 styledText, int wrapWidth);

        /**
         * The default ignores spacing, break rules and space preservation, and falls back to plain
         * wrapping.
         */
        default int cssWrappedLineCount(
            class_2561 styledText, int wrapWidth, double letterSpacing,
            double wordSpacing, CssTextFeatures.WordBreak wordBreak,
            CssTextFeatures.OverflowWrap overflowWrap, boolean preserveSpaces
        ) {
            return wrappedLineCount(styledText, wrapWidth);
        }
    }
}
