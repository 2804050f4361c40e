/*
 * Draws one line of styled text glyph by glyph, adding a fixed gap after every glyph and an extra
 * gap after word separators, and writes the quads straight into the context's vertex consumers.
 * The full draw overload walks the line through one reused GlyphSink at most twice. The GLYPHS
 * pass emits glyph quads and notes whether any character carries decoration styles. Only if one
 * does, a DECORATIONS pass replays the same cursor arithmetic to draw rectangles. Any runtime
 * exception or linkage error, whether thrown in draw or recorded by the sink, sets a flag that
 * makes every later draw return false, and a warning is logged once.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.mixin.TextRendererAccessor;

import java.util.Objects;

import net.minecraft.class_1921;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_377;
import net.minecraft.class_379;
import net.minecraft.class_382;
import net.minecraft.class_384;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5224;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

final class LetterSpacedTextBatch {
    /**
     * Packed light value passed as the last argument to every glyph and rectangle draw in this
     * class.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Null when the renderer does not implement TextRendererAccessor; draw then returns false on
     * every call.
     */
    private final TextRendererAccessor accessor;
    /**
     * One sink serves every call and both passes; prepare resets all of its per-pass state before
     * each traversal.
     */
    private final GlyphSink sink = new GlyphSink();
    /**
     * Set only by disable and never cleared, so after the first failure every later draw returns
     * false at once.
     */
    private boolean disabled;
    /**
     * Keeps the warning to one log line per instance even if several failures reach disable.
     */
    private boolean failureLogged;

    LetterSpacedTextBatch(class_327 textRenderer) {
        Objects.requireNonNull(textRenderer, "textRenderer");
        accessor = textRenderer instanceof TextRendererAccessor bridge ? bridge : null;
    }

    boolean draw(
        class_332 context,
        class_5481 line,
        float x,
        float y,
        int color,
        double letterSpacing
    ) {
        // Convenience overload with no word spacing and smooth set to false.
        return draw(context, line, x, y, color, letterSpacing, 0.0D, false);
    }

    /**
     * Returns true when this batch drew the line and false when nothing usable was drawn. If the
     * glyph pass fails part-way, the result is whether any quad was already emitted, so partial
     * output counts as drawn. A failure in the decoration pass still disables future calls, but
     * this call returns true because the glyphs are already out.
     */
    boolean draw(
        class_332 context,
        class_5481 line,
        float x,
        float y,
        int color,
        double letterSpacing,
        double wordSpacing,
        boolean smooth
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(line, "line");
        // Non-finite spacing would turn every cursor position into NaN or infinity, so it is
        // rejected before the sink is touched.
        if (disabled || accessor == null
            || !Double.isFinite(letterSpacing) || !Double.isFinite(wordSpacing)) {
            return false;
        }
        try {
            // The result is discarded; making the lookup here lets a failing accessor be caught
            // before any glyph is emitted.
            accessor.renrenix$getFontStorage(class_2583.field_24359);
            // Read once and reused for every glyph lookup in both passes, so both passes resolve
            // the same glyphs and advances.
            boolean validateAdvance = accessor.renrenix$getValidateAdvance();
            sink.prepare(
                context, x, y, tweakTransparency(color),
                (float) letterSpacing, (float) wordSpacing, smooth, validateAdvance, GlyphSink.Mode.GLYPHS
            );
            line.accept(sink);
            // accept records the first exception in the sink instead of throwing, so failure is
            // detected here after traversal.
            if (sink.failed()) {
                disable(sink.failure());
                return sink.emittedAnything();
            }
            // The second pass restarts the cursor at x, so rectangles line up with the glyphs
            // drawn in the first pass.
            if (sink.hasDecorations()) {
                sink.prepare(
                    context, x, y, tweakTransparency(color),
                    (float) letterSpacing, (float) wordSpacing, smooth, validateAdvance, GlyphSink.Mode.DECORATIONS
                );
                line.accept(sink);
                if (sink.failed()) disable(sink.failure());
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            disable(failure);
            return false;
        }
    }

    private void disable(Throwable failure) {
        disabled = true;
        if (!failureLogged) {
            failureLogged = true;
            UiLog.warn(
                "Letter-spaced text batching is unavailable; using the compatibility renderer ({})",
                failure.toString()
            );
        }
    }

    /**
     * Treats a colour whose alpha is below 4 as fully opaque by forcing the alpha byte to 0xFF.
     * For example, 0x00FFFFFF becomes 0xFFFFFFFF and 0x03FF0000 becomes 0xFFFF0000, while
     * 0x80FFFFFF stays unchanged.
     */
    static int tweakTransparency(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Spacing is added after every glyph, including the last: cursor 10, advance 6 and spacing 1.5
     * give 17.5.
     */
    static float nextCursor(float cursor, float glyphAdvance, float letterSpacing) {
        return cursor + glyphAdvance + letterSpacing;
    }

    /**
     * Word spacing is added only when CssTextProperties counts the code point as a separator. For
     * a separator with cursor 10, advance 4, letter spacing 1 and word spacing 3, the result is
     * 18.
     */
    static float nextCursor(
        float cursor, float glyphAdvance, float letterSpacing, float wordSpacing, int codePoint
    ) {
        return nextCursor(cursor, glyphAdvance, letterSpacing)
            + (CssTextProperties.isWordSeparator(codePoint) ? wordSpacing : 0.0F);
    }

    /**
     * Only delegates to UiTextSampling; the disabled flag of this batch stays as it is.
     */
    void invalidate() {
        UiTextSampling.invalidate();
    }

    /**
     * Takes the renderer's layer for the class_327.class_6415.field_33993 mode and lets
     * UiTextSampling choose the variant for the smooth flag.
     */
    private class_1921 layer(class_382 renderer, boolean smooth) {
        class_1921 normal = renderer.method_24045(class_327.class_6415.field_33993);
        return UiTextSampling.layer(normal, smooth);
    }

    /**
     * Receives each code point with its style from line.accept, keeping the cursor in a field
     * between calls so positions accumulate along the line.
     */
    private final class GlyphSink implements class_5224 {
        private enum Mode { GLYPHS, DECORATIONS }

        private class_4597.class_4598 consumers;
        private Matrix4f matrix;
        private Mode mode;
        private float cursor;
        private float y;
        private float spacing;
        private float wordSpacing;
        private boolean smooth;
        private float baseRed;
        private float baseGreen;
        private float baseBlue;
        private float alpha;
        private boolean validateAdvance;
        private boolean decorations;
        private boolean emitted;
        private Throwable failure;

        /**
         * Must run before each traversal: it resets the cursor to x, clears the decoration,
         * emitted and failure flags, and captures the current pose matrix. The ARGB colour is
         * split into 0 to 1 channels, so 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and alpha
         * 1.0.
         */
        private void prepare(
            class_332 context,
            float x,
            float y,
            int color,
            float spacing,
            float wordSpacing,
            boolean smooth,
            boolean validateAdvance,
            Mode mode
        ) {
            this.consumers = context.method_51450();
            this.matrix = context.method_51448().method_23760().method_23761();
            this.mode = mode;
            this.cursor = x;
            this.y = y;
            this.spacing = spacing;
            this.wordSpacing = wordSpacing;
            this.smooth = smooth;
            this.baseRed = (color >>> 16 & 255) / 255.0F;
            this.baseGreen = (color >>> 8 & 255) / 255.0F;
            this.baseBlue = (color & 255) / 255.0F;
            this.alpha = (color >>> 24 & 255) / 255.0F;
            this.validateAdvance = validateAdvance;
            this.decorations = false;
            this.emitted = false;
            this.failure = null;
        }

        @Override
        public boolean accept(int index, class_2583 style, int codePoint) {
            try {
                class_377 storage = accessor.renrenix$getFontStorage(style.method_27708());
                class_379 glyph = storage.method_2011(codePoint, validateAdvance);
                boolean bold = style.method_10984();
                float advance = glyph.method_16798(bold);
                // -1 marks a style without colour, which falls back to the base RGB; a style
                // colour replaces only RGB, and alpha always comes from the base colour.
                int rgb = style.method_10973() == null ? -1 : style.method_10973().method_27716();
                float red = rgb < 0 ? baseRed : (rgb >>> 16 & 255) / 255.0F;
                float green = rgb < 0 ? baseGreen : (rgb >>> 8 & 255) / 255.0F;
                float blue = rgb < 0 ? baseBlue : (rgb & 255) / 255.0F;
                if (mode == Mode.GLYPHS) {
                    // Code point 32 never takes the method_2013 branch, even when the style flag
                    // tested there is set.
                    class_382 glyphRenderer = style.method_10987() && codePoint != 32
                        ? storage.method_2013(glyph)
                        : storage.method_2014(codePoint);
                    // Renderers of type class_384 draw nothing, but the cursor below still
                    // advances by their advance.
                    if (!(glyphRenderer instanceof class_384)) {
                        class_4588 buffer = consumers.getBuffer(layer(glyphRenderer, smooth));
                        glyphRenderer.method_2025(
                            style.method_10966(), cursor, y, matrix, buffer, red, green, blue, alpha, FULL_BRIGHT
                        );
                        // Bold is drawn as a second copy shifted by glyph.method_16799().
                        if (bold) {
                            glyphRenderer.method_2025(
                                style.method_10966(), cursor + glyph.method_16799(), y, matrix, buffer, red, green, blue, alpha, FULL_BRIGHT
                            );
                        }
                        emitted = true;
                    }
                    // Recorded even when no quad was drawn, so a decorated space still triggers
                    // the decoration pass.
                    decorations |= style.method_10986() || style.method_10965();
                } else {
                    // The decoration pass draws no glyphs and only adds rectangles at the same
                    // cursor positions.
                    drawDecorations(style, advance, red, green, blue);
                }
                // Identical in both passes, which keeps the decoration rectangles aligned with the
                // glyphs.
                cursor = LetterSpacedTextBatch.nextCursor(
                    cursor, advance, spacing, wordSpacing, codePoint
                );
                return true;
            } catch (RuntimeException | LinkageError throwable) {
                failure = throwable;
                return false;
            }
        }

        /**
         * Rectangles always use the default font storage, whatever font the character uses. Each
         * spans from cursor minus 1 to cursor plus the advance: at cursor 20 with advance 6, x
         * runs from 19 to 26, at y+3.5 to y+4.5 for method_10986 and y+8 to y+9 for method_10965.
         */
        private void drawDecorations(class_2583 style, float advance, float red, float green, float blue) {
            if (!style.method_10986() && !style.method_10965()) return;
            class_377 defaultStorage = accessor.renrenix$getFontStorage(class_2583.field_24359);
            class_382 rectangleRenderer = defaultStorage.method_22943();
            class_4588 buffer = consumers.getBuffer(layer(rectangleRenderer, smooth));
            if (style.method_10986()) {
                rectangleRenderer.method_22944(
                    new class_382.class_328(cursor - 1.0F, y + 4.5F, cursor + advance, y + 3.5F, 0.01F, red, green, blue, alpha),
                    matrix, buffer, FULL_BRIGHT
                );
                emitted = true;
            }
            if (style.method_10965()) {
                rectangleRenderer.method_22944(
                    new class_382.class_328(cursor - 1.0F, y + 9.0F, cursor + advance, y + 8.0F, 0.01F, red, green, blue, alpha),
                    matrix, buffer, FULL_BRIGHT
                );
                emitted = true;
            }
        }

        private boolean hasDecorations() { return decorations; }
        private boolean emittedAnything() { return emitted; }
        private boolean failed() { return failure != null; }
        /**
         * Never returns null, so disable always receives a Throwable to log.
         */
        private Throwable failure() { return failure == null ? new IllegalStateException("unknown glyph failure") : failure; }
    }
}
