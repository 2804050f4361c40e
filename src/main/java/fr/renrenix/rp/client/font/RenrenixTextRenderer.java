/*
 * Draws single-line and wrapped text for the RP screens at a scale worked out from a per-thread
 * stack of frames, each holding an outer scale and a viewport size. Callers call pushFrame before
 * drawing a screen and popFrame after it; with no frame pushed, currentFrame falls back to the
 * window size, or 640x360, at outer scale 1. Every draw path first builds a Prepared or Wrapped
 * value (text already adapted to its physical scale, plus that scale), then translates to a
 * pixel-snapped position, scales, and draws at the origin. Scale choice goes through
 * AdaptiveTextPolicy, is multiplied by the Size factor, and may end in an ellipsis or an exact fit
 * to the box.
 */
package fr.renrenix.rp.client.font;

import fr.renrenix.rp.utils.RpText;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Rendu texte commun des écrans RP.
 *
 * La politique métier décide la largeur affichable; cette classe applique la même
 * échelle aux dessins, aux mesures visibles et aux césures de libellés longs.
 */
public final class RenrenixTextRenderer {

    /** Facteurs de taille typographique appliqués à l’échelle locale. */
    public enum Size {
        TITLE(0.90F),
        BUTTON(0.90F),
        FIELD(1.0F),
        BODY(1.04F),
        CAPTION(0.96F),
        SMALL(0.84F);

        /**
         * Multiplied into the policy's local scale by every single-line path and by logicalWidth
         * through safeFactor, which turns a null Size into 1.0; the wrapped paths never apply it.
         */
        private final float factor;
        Size(float factor) { this.factor = factor; }
    }

    /**
     * One stack per thread, so frames pushed on one thread are never seen by another; the top
     * frame is the one used, so nested screens override their parent until they pop.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private RenrenixTextRenderer() {}

    /** Pousse le contexte de rendu de l’écran courant. */
    public static void pushFrame(float outerScale, int viewportWidth, int viewportHeight) {
        // Outer scale is clamped to [0.10, 1.0] and both viewport sides to at least 1, which keeps
        // the divisions in snapCoordinate and the physical-scale products finite; for example
        // pushFrame(1.5, 0, 720) stores (1.0, 1, 720).
        FRAMES.get().push(new Frame(
                Math.max(0.10F, Math.min(1.0F, outerScale)),
                Math.max(1, viewportWidth),
                Math.max(1, viewportHeight)));
    }

    /** Retire le contexte de rendu de l’écran courant. */
    public static void popFrame() {
        Deque<Frame> frames = FRAMES.get();
        // Popping an empty stack does nothing, so an extra popFrame does not throw.
        if (!frames.isEmpty()) frames.pop();
        // Once the last frame is gone the thread-local is cleared, and the next FRAMES.get() makes
        // a fresh empty deque.
        if (frames.isEmpty()) FRAMES.remove();
    }

    /**
     * Tronque avec une ellipse selon la largeur mesurée à l’échelle locale 1.
     */
    public static String ellipsize(class_327 renderer, String value, int maximumWidth) {
        // Widths are measured at local scale 1, so maximumWidth is compared against unscaled text
        // width after the readable conversion and any bitmap switch that scale triggers.
        ToIntFunction<String> measure = actualMeasurer(renderer, 1.0F);
        return AdaptiveTextPolicy.ellipsize(value, maximumWidth, measure);
    }

    public static int drawLeft(class_332 context,
                               class_327 renderer,
                               String value,
                               int x,
                               int y,
                               int maximumWidth,
                               int color,
                               boolean shadow) {
        return drawLeft(context, renderer, value, x, y, maximumWidth, color, shadow, Size.FIELD);
    }

    public static int drawLeft(class_332 context,
                               class_327 renderer,
                               String value,
                               int x,
                               int y,
                               int maximumWidth,
                               int color,
                               boolean shadow,
                               Size size) {
        // prepare fits the text to maximumWidth at the frame's local scale times the Size factor,
        // and ellipsizes it if it is still too wide.
        Prepared prepared = prepare(renderer, value, maximumWidth, size);
        context.method_51448().method_22903();
        // Snapping happens before scaling, so the snapped point is where the text origin lands and
        // the scale only affects the glyphs drawn from there.
        context.method_51448().method_46416(snapX(x), snapY(y), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        // The value returned by whichever draw call runs is handed straight back to the caller.
        int result = shadow
                ? context.method_27535(renderer, prepared.text(), 0, 0, color)
                : context.method_51439(renderer, prepared.text(), 0, 0, color, false);
        context.method_51448().method_22909();
        return result;
    }

    public static void drawLeftInBox(class_332 context,
                                      class_327 renderer,
                                      String value,
                                      int x,
                                      int y,
                                      int width,
                                      int height,
                                      int color,
                                      boolean shadow) {
        drawLeftInBox(context, renderer, value, x, y, width, height, color, shadow, Size.FIELD);
    }

    public static void drawLeftInBox(class_332 context,
                                      class_327 renderer,
                                      String value,
                                      int x,
                                      int y,
                                      int width,
                                      int height,
                                      int color,
                                      boolean shadow,
                                      Size size) {
        // prepareInBox also caps the scale by the box height and floors it at 0.72, so a very
        // small box can still get text taller than the box.
        Prepared prepared = prepareInBox(renderer, value, width, height, size);
        drawPreparedLeftInBox(context, renderer, prepared, x, y, height, color, shadow);
    }

    /**
     * Ajuste l’échelle exactement à la boîte, sans plancher d’échelle.
     */
    public static void drawLeftFittedInBox(class_332 context,
                                            class_327 renderer,
                                            String value,
                                            int x,
                                            int y,
                                            int width,
                                            int height,
                                            int color,
                                            boolean shadow) {
        drawLeftFittedInBox(context, renderer, value, x, y, width, height, color, shadow, Size.FIELD);
    }

    public static void drawLeftFittedInBox(class_332 context,
                                            class_327 renderer,
                                            String value,
                                            int x,
                                            int y,
                                            int width,
                                            int height,
                                            int color,
                                            boolean shadow,
                                            Size size) {
        // Exact fit has a minimum scale of 0 and no ellipsis: the whole text is shrunk until it
        // fits both width and height.
        Prepared prepared = prepareStyledExactFitInBox(
                renderer,
                RpText.readable(value == null ? "" : value),
                width,
                height,
                size);
        drawPreparedLeftInBox(context, renderer, prepared, x, y, height, color, shadow);
    }

    /**
     * Rend un label et sa valeur sur une seule ligne ajustée.
     * Les couleurs sont portées par les segments.
     */
    public static void drawLabeledValueInBox(class_332 context,
                                              class_327 renderer,
                                              String label,
                                              String value,
                                              int x,
                                              int y,
                                              int width,
                                              int height,
                                              int labelColor,
                                              int valueColor,
                                              boolean shadow,
                                              Size size) {
        // Label and value are trimmed and a null becomes empty, so a null label gives " : value";
        // the value text is appended as a child so each part keeps its own color.
        class_5250 text = coloredReadable((label == null ? "" : label.trim()) + " : ", labelColor);
        text.method_10852(coloredReadable(value == null ? "" : value.trim(), valueColor));
        Prepared prepared = prepareStyledFittedInBox(renderer, text, width, height, size);
        // White is passed as the base color so that the colors set on each segment by
        // coloredReadable decide what is shown.
        drawPreparedLeftInBox(context, renderer, prepared, x, y, height, 0xFFFFFFFF, shadow);
    }

    /**
     * Variante sans plancher d’échelle ni ellipse : la ligne est ajustée exactement à la boîte.
     */
    public static void drawLabeledValueFittedInBox(class_332 context,
                                                    class_327 renderer,
                                                    String label,
                                                    String value,
                                                    int x,
                                                    int y,
                                                    int width,
                                                    int height,
                                                    int labelColor,
                                                    int valueColor,
                                                    boolean shadow,
                                                    Size size) {
        class_5250 text = coloredReadable((label == null ? "" : label.trim()) + " : ", labelColor);
        text.method_10852(coloredReadable(value == null ? "" : value.trim(), valueColor));
        Prepared prepared = prepareStyledExactFitInBox(renderer, text, width, height, size);
        drawPreparedLeftInBox(context, renderer, prepared, x, y, height, 0xFFFFFFFF, shadow);
    }

    private static class_5250 coloredReadable(String value, int color) {
        // The alpha byte is masked off because the style color takes only RGB; for example
        // 0x80FF0000 becomes 0xFF0000.
        return RpText.readable(value).method_27694(style -> style.method_27703(
                class_5251.method_27717(color & 0x00FF_FFFF)));
    }

    public static void drawLeftStyledInBox(class_332 context,
                                            class_327 renderer,
                                            class_2561 value,
                                            int x,
                                            int y,
                                            int width,
                                            int height,
                                            int color,
                                            boolean shadow,
                                            Size size) {
        Prepared prepared = prepareStyledInBox(renderer, value, width, height, size);
        drawPreparedLeftInBox(context, renderer, prepared, x, y, height, color, shadow);
    }

    private static void drawPreparedLeftInBox(class_332 context,
                                               class_327 renderer,
                                               Prepared prepared,
                                               int x,
                                               int y,
                                               int height,
                                               int color,
                                               boolean shadow) {
        Objects.requireNonNull(renderer);
        // Centres a 9-unit line vertically in the box at the prepared scale, never above y; with
        // height 20 and scale 1.0, textY = y + 5.5, and with height 6 and scale 1.0 the offset is
        // 0 and the text overflows downward.
        float textY = y + Math.max(0.0F, (height - 9.0F * prepared.scale()) / 2.0F);
        context.method_51448().method_22903();
        context.method_51448().method_46416(snapX(x), snapY(textY), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        if (shadow) context.method_27535(renderer, prepared.text(), 0, 0, color);
        else context.method_51439(renderer, prepared.text(), 0, 0, color, false);
        context.method_51448().method_22909();
    }

    public static void drawRightInBox(class_332 context,
                                       class_327 renderer,
                                       String value,
                                       int rightX,
                                       int y,
                                       int width,
                                       int height,
                                       int color,
                                       boolean shadow) {
        drawRightInBox(context, renderer, value, rightX, y, width, height, color, shadow, Size.FIELD);
    }

    public static void drawRightInBox(class_332 context,
                                       class_327 renderer,
                                       String value,
                                       int rightX,
                                       int y,
                                       int width,
                                       int height,
                                       int color,
                                       boolean shadow,
                                       Size size) {
        Prepared prepared = prepareInBox(renderer, value, width, height, size);
        drawPreparedRightInBox(context, renderer, prepared, rightX, y, height, color, shadow);
    }

    public static void drawRightStyledInBox(class_332 context,
                                             class_327 renderer,
                                             class_2561 value,
                                             int rightX,
                                             int y,
                                             int width,
                                             int height,
                                             int color,
                                             boolean shadow,
                                             Size size) {
        Prepared prepared = prepareStyledInBox(renderer, value, width, height, size);
        drawPreparedRightInBox(context, renderer, prepared, rightX, y, height, color, shadow);
    }

    private static void drawPreparedRightInBox(class_332 context,
                                                class_327 renderer,
                                                Prepared prepared,
                                                int rightX,
                                                int y,
                                                int height,
                                                int color,
                                                boolean shadow) {
        Objects.requireNonNull(renderer);
        float textY = y + Math.max(0.0F, (height - 9.0F * prepared.scale()) / 2.0F);
        // Measured before scaling, because the draw position below is in the scaled space where
        // this unscaled width applies.
        int measured = renderer.method_27525(prepared.text());
        context.method_51448().method_22903();
        context.method_51448().method_46416(snapX(rightX), snapY(textY), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        // Drawing at minus the measured width puts the text's right edge on the snapped rightX
        // after scaling; for a 60-unit line at scale 0.9 it spans 54 pixels to the left of rightX.
        int drawX = -measured;
        if (shadow) context.method_27535(renderer, prepared.text(), drawX, 0, color);
        else context.method_51439(renderer, prepared.text(), drawX, 0, color, false);
        context.method_51448().method_22909();
    }

    /** Largeur logique correspondant exactement au rendu adaptatif de ce label. */
    public static int logicalWidth(class_327 renderer, String value, Size size) {
        Frame frame = currentFrame();
        // The policy fit is called with width 1 only to read its local scale, which here depends
        // on the frame; the Size factor is then applied as in prepareStyled.
        float localScale = AdaptiveTextPolicy.fit(0, 1, frame.outerScale(), frame.viewportWidth(), frame.viewportHeight()).localScale() * safeFactor(size);
        // Measures the text as it would be adapted at that scale, bitmap font included, then
        // converts back to screen units; for example width 80 at scale 0.84 gives round(67.2) =
        // 67.
        return Math.max(0, Math.round(renderer.method_27525(readableAtScale(value, localScale)) * localScale));
    }

    public static void drawCentered(class_332 context,
                                    class_327 renderer,
                                    String value,
                                    int centerX,
                                    int y,
                                    int maximumWidth,
                                    int color,
                                    boolean shadow) {
        drawCentered(context, renderer, value, centerX, y, maximumWidth, color, shadow, Size.FIELD);
    }

    public static void drawCentered(class_332 context,
                                    class_327 renderer,
                                    String value,
                                    int centerX,
                                    int y,
                                    int maximumWidth,
                                    int color,
                                    boolean shadow,
                                    Size size) {
        Prepared prepared = prepare(renderer, value, maximumWidth, size);
        drawPreparedCentered(context, renderer, prepared, centerX, y, color, shadow);
    }

    public static void drawCenteredStyled(class_332 context,
                                           class_327 renderer,
                                           class_2561 value,
                                           int centerX,
                                           int y,
                                           int maximumWidth,
                                           int color,
                                           boolean shadow,
                                           Size size) {
        Prepared prepared = prepareStyled(renderer, value, maximumWidth, size);
        drawPreparedCentered(context, renderer, prepared, centerX, y, color, shadow);
    }

    private static void drawPreparedCentered(class_332 context,
                                             class_327 renderer,
                                             Prepared prepared,
                                             int centerX,
                                             int y,
                                             int color,
                                             boolean shadow) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(snapX(centerX), snapY(y), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        if (shadow) {
            // The shadowed branch uses the context's centered draw; the plain branch centres by
            // hand at minus half the width, which loses half a unit on odd widths (for example 41
            // gives -20).
            context.method_27534(renderer, prepared.text(), 0, 0, color);
        } else {
            int textWidth = renderer.method_27525(prepared.text());
            context.method_51439(renderer, prepared.text(), -textWidth / 2, 0, color, false);
        }
        context.method_51448().method_22909();
    }

    public static void drawCenteredInBox(class_332 context,
                                         class_327 renderer,
                                         String value,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int color,
                                         boolean shadow) {
        drawCenteredInBox(context, renderer, value, x, y, width, height, color, shadow, Size.FIELD);
    }

    public static void drawCenteredInBox(class_332 context,
                                         class_327 renderer,
                                         String value,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int color,
                                         boolean shadow,
                                         Size size) {
        Prepared prepared = prepareInBox(renderer, value, width, height, size);
        drawPreparedCenteredInBox(context, renderer, prepared, x, y, width, height, color, shadow);
    }

    public static void drawCenteredFittedInBox(class_332 context,
                                                class_327 renderer,
                                                String value,
                                                int x,
                                                int y,
                                                int width,
                                                int height,
                                                int color,
                                                boolean shadow,
                                                Size size) {
        Prepared prepared = prepareStyledExactFitInBox(
                renderer,
                RpText.readable(value == null ? "" : value),
                width,
                height,
                size);
        drawPreparedCenteredInBox(context, renderer, prepared, x, y, width, height, color, shadow);
    }

    public static void drawCenteredStyledInBox(class_332 context,
                                        class_327 renderer,
                                        class_2561 value,
                                        int x,
                                        int y,
                                        int width,
                                        int height,
                                        int color,
                                        boolean shadow,
                                        Size size) {
        Prepared prepared = prepareStyledInBox(renderer, value, width, height, size);
        drawPreparedCenteredInBox(context, renderer, prepared, x, y, width, height, color, shadow);
    }

    private static void drawPreparedCenteredInBox(class_332 context,
                                                   class_327 renderer,
                                                   Prepared prepared,
                                                   int x,
                                                   int y,
                                                   int width,
                                                   int height,
                                                   int color,
                                                   boolean shadow) {
        Objects.requireNonNull(renderer);
        float scaledHeight = 9.0F * prepared.scale();
        float textY = y + Math.max(0.0F, (height - scaledHeight) / 2.0F);
        context.method_51448().method_22903();
        // The box centre is computed as a float before snapping, so an odd width (such as x=10,
        // width=31, centre 25.5) is rounded by snapCoordinate instead of by integer division.
        context.method_51448().method_46416(snapX(x + width / 2.0F), snapY(textY), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        if (shadow) {
            context.method_27534(renderer, prepared.text(), 0, 0, color);
        } else {
            int textWidth = renderer.method_27525(prepared.text());
            context.method_51439(renderer, prepared.text(), -textWidth / 2, 0, color, false);
        }
        context.method_51448().method_22909();
    }

    /**
     * Dessine un texte découpé en lignes selon la largeur logique et la hauteur disponibles,
     * à l’échelle locale calculée pour le contexte courant.
     */
    public static void drawWrapped(class_332 context,
                                    class_327 renderer,
                                    String value,
                                    int x,
                                    int y,
                                    int width,
                                    int height,
                                    int color,
                                    boolean shadow) {
        // prepareWrapped returns lines already broken for this width and cut to the number of
        // lines the height allows at the chosen scale.
        Wrapped prepared = prepareWrapped(renderer, value, width, height);
        context.method_51448().method_22903();
        context.method_51448().method_46416(snapX(x), snapY(y), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        Objects.requireNonNull(renderer);
        // Each line advances 11 unscaled units (9 for the font plus 2 spacing), so on screen the
        // pitch is 11 times prepared.scale().
        int lineHeight = Math.max(1, 9 + 2);
        for (int index = 0; index < prepared.lines().size(); index++) {
            class_2561 line = prepared.lines().get(index);
            if (shadow) context.method_27535(renderer, line, 0, index * lineHeight, color);
            else context.method_51439(renderer, line, 0, index * lineHeight, color, false);
        }
        context.method_51448().method_22909();
    }

    public static void drawWrappedCentered(class_332 context,
                                            class_327 renderer,
                                            String value,
                                            int centerX,
                                            int y,
                                            int width,
                                            int height,
                                            int color,
                                            boolean shadow) {
        Wrapped prepared = prepareWrapped(renderer, value, width, height);
        context.method_51448().method_22903();
        context.method_51448().method_46416(snapX(centerX), snapY(y), 0.0F);
        context.method_51448().method_22905(prepared.scale(), prepared.scale(), 1.0F);
        Objects.requireNonNull(renderer);
        int lineHeight = Math.max(1, 9 + 2);
        for (int index = 0; index < prepared.lines().size(); index++) {
            class_2561 line = prepared.lines().get(index);
            // Each line is centred on its own, so lines of different lengths share one centre
            // axis.
            if (shadow) context.method_27534(renderer, line, 0, index * lineHeight, color);
            else {
                int textWidth = renderer.method_27525(line);
                context.method_51439(renderer, line, -textWidth / 2, index * lineHeight, color, false);
            }
        }
        context.method_51448().method_22909();
    }

    public static int wrappedHeight(class_327 renderer, String value, int width, int height) {
        Wrapped prepared = prepareWrapped(renderer, value, width, height);
        Objects.requireNonNull(renderer);
        int lineHeight = Math.max(1, 9 + 2);
        // Same line pitch as the draw methods, scaled and rounded up, never under 1; for example 3
        // lines at scale 0.9 give ceil(29.7) = 30, and an empty result gives 1.
        return Math.max(1, (int) Math.ceil(prepared.lines().size() * lineHeight * prepared.scale()));
    }

    public static int wrappedLineCount(class_327 renderer, String value, int width, int height) {
        // Runs the full wrap, so the count matches exactly what drawWrapped would draw for the
        // same frame and arguments.
        return prepareWrapped(renderer, value, width, height).lines().size();
    }

    private static Wrapped prepareWrapped(class_327 renderer, String value, int width, int height) {
        Frame frame = currentFrame();
        AdaptiveTextPolicy.Fit fit = AdaptiveTextPolicy.fit(
                0,
                Math.max(1, width),
                frame.outerScale(),
                frame.viewportWidth(),
                frame.viewportHeight());
        Objects.requireNonNull(renderer);
        // The line budget is derived from the box height with a font height of 9 at the fit's
        // local scale, and wrap stops once that many lines are produced.
        int maxLines = AdaptiveTextPolicy.maximumLines(height, 9, fit.localScale());
        List<String> lines = AdaptiveTextPolicy.wrap(
                value,
                fit.logicalWidth(),
                maxLines,
                actualMeasurer(renderer, fit.localScale()));
        // Lines are wrapped as plain strings and only then turned into styled text at the same
        // scale the measurer used, so widths seen while wrapping match what is drawn.
        return new Wrapped(lines.stream()
                .map(line -> readableAtScale(line, fit.localScale()))
                .toList(), fit.localScale());
    }

    private static Prepared prepare(class_327 renderer, String value, int maximumWidth, Size size) {
        // A null value is drawn as empty text rather than failing.
        return prepareStyled(renderer, RpText.readable(value == null ? "" : value), maximumWidth, size);
    }

    private static Prepared prepareInBox(class_327 renderer, String value, int maximumWidth, int maximumHeight, Size size) {
        return prepareStyledInBox(renderer, RpText.readable(value == null ? "" : value), maximumWidth, maximumHeight, size);
    }

    private static Prepared prepareStyled(class_327 renderer, class_2561 value, int maximumWidth, Size size) {
        Frame frame = currentFrame();
        AdaptiveTextPolicy.Fit fit = AdaptiveTextPolicy.fit(
                0,
                Math.max(1, maximumWidth),
                frame.outerScale(),
                frame.viewportWidth(),
                frame.viewportHeight());
        // The Size factor is applied after the policy fit, so a factor above 1 (BODY at 1.04) can
        // make the scale larger than the one the policy chose.
        float semanticScale = fit.localScale() * safeFactor(size);
        // The text is adapted for the final scale before it is measured, so a switch to the bitmap
        // font is already counted in the ellipsis width.
        class_2561 clean = styledAtScale(value, semanticScale);
        // Converts the on-screen width into unscaled units for the ellipsis check; for example 100
        // pixels at scale 0.9 gives floor(111.1) = 111.
        int logicalWidth = Math.max(1, (int) Math.floor(Math.max(1, maximumWidth) / semanticScale));
        return new Prepared(ellipsizeStyled(renderer, clean, logicalWidth), semanticScale);
    }

    private static Prepared prepareStyledInBox(class_327 renderer, class_2561 value, int maximumWidth, int maximumHeight, Size size) {
        Frame frame = currentFrame();
        int boundedWidth = Math.max(1, maximumWidth);
        int boundedHeight = Math.max(1, maximumHeight);
        Objects.requireNonNull(renderer);
        AdaptiveTextPolicy.Fit fit = AdaptiveTextPolicy.fitInBox(
                0,
                boundedWidth,
                boundedHeight,
                9,
                frame.outerScale(),
                frame.viewportWidth(),
                frame.viewportHeight());
        // Largest scale at which a 9-unit line still fits the height; height 8 gives about 0.889.
        float maximumScaleForHeight = Math.max(1, maximumHeight) / (float) Math.max(1, 9);
        // The height cap is applied first and the 0.72 floor last, so the floor wins when the
        // height is under 6.48; a 5-pixel box still gets scale 0.72.
        float semanticScale = Math.max(0.72F, Math.min(fit.localScale() * safeFactor(size), maximumScaleForHeight));
        class_2561 clean = styledAtScale(value, semanticScale);
        int logicalWidth = Math.max(1, (int) Math.floor(Math.max(1, maximumWidth) / semanticScale));
        return new Prepared(ellipsizeStyled(renderer, clean, logicalWidth), semanticScale);
    }

    /** Rend la politique préférentielle, mesure sa largeur réelle puis accepte une échelle plus petite si nécessaire. */
    private static Prepared prepareStyledFittedInBox(class_327 renderer,
                                                     class_2561 value,
                                                     int maximumWidth,
                                                     int maximumHeight,
                                                     Size size) {
        Frame frame = currentFrame();
        int boundedWidth = Math.max(1, maximumWidth);
        int boundedHeight = Math.max(1, maximumHeight);
        Objects.requireNonNull(renderer);
        AdaptiveTextPolicy.Fit preferred = AdaptiveTextPolicy.fitInBox(
                0,
                boundedWidth,
                boundedHeight,
                9,
                frame.outerScale(),
                frame.viewportWidth(),
                frame.viewportHeight());
        // Measures the real width of the text adapted at the preferred scale, and shrinks the
        // scale toward the width and height limits but not below 0.72.
        Prepared fitted = fitStyled(
                value,
                renderer::method_27525,
                maximumWidth,
                maximumHeight,
                9,
                preferred.localScale() * safeFactor(size),
                physicalScale(1.0F),
                0.72F);
        // If the 0.72 floor left the text too wide, fittedLogicalWidth returns a smaller width and
        // the ellipsis trims it; otherwise the measured width passes and nothing is cut.
        int logicalWidth = fittedLogicalWidth(Math.max(1, renderer.method_27525(fitted.text())), maximumWidth, fitted.scale());
        return new Prepared(ellipsizeStyled(renderer, fitted.text(), logicalWidth), fitted.scale());
    }

    /**
     * Ajustement exact à la boîte, sans plancher d’échelle ni ellipse.
     */
    private static Prepared prepareStyledExactFitInBox(class_327 renderer,
                                                       class_2561 value,
                                                       int maximumWidth,
                                                       int maximumHeight,
                                                       Size size) {
        Frame frame = currentFrame();
        int boundedWidth = Math.max(1, maximumWidth);
        int boundedHeight = Math.max(1, maximumHeight);
        Objects.requireNonNull(renderer);
        AdaptiveTextPolicy.Fit preferred = AdaptiveTextPolicy.fitInBox(
                0,
                boundedWidth,
                boundedHeight,
                9,
                frame.outerScale(),
                frame.viewportWidth(),
                frame.viewportHeight());
        // Same fit as the fitted variant but with minimum 0, so the result is never ellipsized and
        // may be very small for long text.
        return fitStyled(
                value,
                renderer::method_27525,
                maximumWidth,
                maximumHeight,
                9,
                preferred.localScale() * safeFactor(size),
                physicalScale(1.0F),
                0.0F);
    }

    /**
     * Résout l’échelle finale en mesurant le texte adapté à l’échelle physique correspondante.
     */
    static Prepared fitStyled(class_2561 value,
                              java.util.function.ToIntFunction<class_2561> measure,
                              int maximumWidth,
                              int maximumHeight,
                              int fontHeight,
                              float preferredScale,
                              double physicalMultiplier,
                              float minimumScale) {
        // The starting scale respects the floor, and the text is adapted at that scale times the
        // physical multiplier before its width is measured.
        float initialScale = Math.max(minimumScale, preferredScale);
        class_2561 selected = adaptStyled(value, initialScale * physicalMultiplier);
        // For example a measured width of 200, maximumWidth 150, fontHeight 9, maximumHeight 12
        // and preferredScale 1.0 give limits 0.75 and 1.33, so scale 0.75.
        float scale = Math.max(minimumScale, exactFitScale(
                measure.applyAsInt(selected),
                maximumWidth,
                fontHeight,
                maximumHeight,
                preferredScale));
        // Si l’échelle finale fait basculer vers la police bitmap, on réadapte le texte
        // à cette échelle puis on le remesure.
        if (!CompactNativeText.usesBitmap(initialScale * physicalMultiplier)
                && CompactNativeText.usesBitmap(scale * physicalMultiplier)) {
            // Shrinking can move the physical scale across the bitmap threshold, which changes
            // glyph widths; the text is adapted again and remeasured, with the current scale as
            // the new upper bound, so this step can only keep or lower the scale.
            selected = adaptStyled(value, scale * physicalMultiplier);
            scale = Math.max(minimumScale, exactFitScale(
                    measure.applyAsInt(selected),
                    maximumWidth,
                    fontHeight,
                    maximumHeight,
                    scale));
        }
        return new Prepared(selected, scale);
    }

    static float exactFitScale(int measuredWidth, int maximumWidth, int fontHeight, int maximumHeight, float preferredScale) {
        // Every input below 1 is treated as 1, so an empty text (width 0) gives a width limit
        // equal to maximumWidth instead of dividing by zero.
        float widthLimit = (float) Math.max(1, maximumWidth) / Math.max(1, measuredWidth);
        float heightLimit = (float) Math.max(1, maximumHeight) / Math.max(1, fontHeight);
        // The preferred scale is the upper bound and is kept strictly positive by
        // Float.MIN_NORMAL; the result is the smallest of preferred, width limit and height limit.
        return Math.min(Math.max(Float.MIN_NORMAL, preferredScale), Math.min(widthLimit, heightLimit));
    }

    /**
     * Largeur logique disponible : la largeur mesurée si elle tient à cette échelle,
     * sinon la largeur maximale ramenée à l’échelle.
     */
    static int fittedLogicalWidth(int measuredWidth, int maximumWidth, float scale) {
        int safeMeasuredWidth = Math.max(1, measuredWidth);
        int safeMaximumWidth = Math.max(1, maximumWidth);
        float widthLimit = safeMaximumWidth / (float) safeMeasuredWidth;
        // If the text at this scale fits, its own measured width becomes the limit and
        // ellipsizeStyled leaves it whole; for example measured 120, max 100, scale 0.72: limit
        // 0.833, so 120.
        if (scale <= widthLimit) return safeMeasuredWidth;
        // Otherwise the pixel width is converted to unscaled units; measured 120, max 100, scale
        // 0.9 gives floor(111.1) = 111.
        return Math.max(1, (int) Math.floor(safeMaximumWidth / scale));
    }

    private static class_2561 ellipsizeStyled(class_327 renderer, class_2561 value, int maximumWidth) {
        // Checks the full text first so the candidate search and the rebuild only run when
        // something must be cut.
        if (renderer.method_27525(value) <= maximumWidth) return value;
        return ellipsizeStyled(value, maximumWidth, renderer::method_27525);
    }

    /**
     * Coupe sur le texte brut puis reconstruit les segments avec leurs styles,
     * l’ellipse prenant le style du dernier segment conservé.
     */
    static class_2561 ellipsizeStyled(class_2561 value, int maximumWidth, java.util.function.ToIntFunction<class_2561> measure) {
        if (measure.applyAsInt(value) <= maximumWidth) return value;
        // Candidates are measured as rebuilt styled text, ellipsis included, so fonts and styles
        // of the kept runs are part of each width check.
        String fitted = AdaptiveTextPolicy.ellipsize(
                value.getString(),
                maximumWidth,
                candidate -> measure.applyAsInt(styledEllipsis(value, candidate)));
        return styledEllipsis(value, fitted);
    }

    private static class_2561 styledEllipsis(class_2561 original, String fitted) {
        // An empty cut gives empty text with no ellipsis.
        if (fitted.isEmpty()) return class_2561.method_43473();
        // Only the length of the fitted string is used: its last character is the place of the
        // ellipsis, so length-1 characters of the original runs are kept and the fitted string's
        // own characters are not copied.
        int[] remaining = { fitted.length() - 1 };
        // One-element arrays let the visitor lambda update the counter and style; lastStyle starts
        // as the root style so the ellipsis is still styled when no run is kept, for example when
        // fitted has length 1.
        class_2583[] lastStyle = { original.method_10866() };
        class_5250 result = class_2561.method_43473();
        // Runs are visited in order starting from the empty style; each callback returns
        // Optional.empty() so the visit goes on through every run.
        original.method_27658((style, run) -> {
            int take = Math.min(remaining[0], run.length());
            if (take > 0) {
                // Each kept piece keeps the style of the run it came from, so a cut in the middle
                // of a colored value keeps its color up to the ellipsis.
                result.method_10852(class_2561.method_43470(run.substring(0, take)).method_10862(style));
                lastStyle[0] = style;
                remaining[0] -= take;
            }
            return Optional.empty();
        }, class_2583.field_24360);
        // The ellipsis takes the style of the last run that gave at least one character.
        return result.method_10852(class_2561.method_43470("…").method_10862(lastStyle[0]));
    }

    private static float safeFactor(Size size) {
        // A null Size counts as factor 1.0, the same as FIELD.
        return size == null ? 1.0F : size.factor;
    }

    /**
     * Mesure le texte tel qu’il serait rendu à l’échelle locale donnée.
     */
    private static java.util.function.ToIntFunction<String> actualMeasurer(class_327 renderer, float localScale) {
        // Each candidate string is made readable and adapted at the given scale before measuring,
        // so bitmap switching is reflected in the widths the policy sees.
        return candidate -> renderer.method_27525(readableAtScale(candidate, localScale));
    }

    private static class_2561 readableAtScale(String value, float localScale) {
        return styledAtScale(RpText.readable(value == null ? "" : value), localScale);
    }

    private static class_2561 styledAtScale(class_2561 value, float localScale) {
        return adaptStyled(value, physicalScale(localScale));
    }

    /**
     * Au-delà du seuil bitmap, bascule les segments en police uniforme vers la police bitmap
     * compacte en conservant le reste du style.
     */
    static class_2561 adaptStyled(class_2561 value, double physicalScale) {
        // A null value becomes empty text; below the bitmap threshold the source is returned as
        // is, without copying.
        class_2561 source = value == null ? class_2561.method_43473() : value;
        if (!CompactNativeText.usesBitmap(physicalScale)) return source;
        class_5250 adapted = class_2561.method_43473();
        source.method_27658((style, run) -> {
            // Only runs whose font equals UNIFORM_WITH_ICONS are moved to the BITMAP font; runs in
            // any other font keep their style unchanged.
            class_2583 selected = UniformFontSelector.UNIFORM_WITH_ICONS.equals(style.method_27708())
                    ? style.method_27704(CompactNativeText.BITMAP)
                    : style;
            // The result is rebuilt as a flat list of one literal per run, so the original tree
            // shape is not kept, only the text and style of each run.
            adapted.method_10852(class_2561.method_43470(run).method_10862(selected));
            return Optional.empty();
        }, class_2583.field_24360);
        return adapted;
    }

    private static double physicalScale(float localScale) {
        class_310 client = class_310.method_1551();
        // Without a client or window the GUI scale counts as 1.0, so the product still works
        // outside a normal render.
        double guiScale = client != null && client.method_22683() != null ? client.method_22683().method_4495() : 1.0;
        // Physical scale is local times outer times GUI scale; for example 0.9 x 0.8 x 2.0 = 1.44,
        // and this is the value compared against the bitmap threshold.
        return localScale * currentFrame().outerScale() * guiScale;
    }

    private static float snapX(float logicalX) {
        Frame frame = currentFrame();
        return snapCoordinate(logicalX, frame.viewportWidth(), frame.outerScale());
    }

    private static float snapY(float logicalY) {
        Frame frame = currentFrame();
        return snapCoordinate(logicalY, frame.viewportHeight(), frame.outerScale());
    }

    /**
     * Aligne une coordonnée logique sur un pixel physique, en tenant compte de l’échelle
     * externe appliquée autour du centre du viewport.
     */
    private static float snapCoordinate(float logical, int viewportExtent, float outerScale) {
        // At outer scale 1 (0.999 or more) logical and physical pixels match, so a plain round is
        // enough.
        if (outerScale >= 0.999F) return Math.round(logical);
        float centre = viewportExtent / 2.0F;
        float physical = centre + (logical - centre) * outerScale;
        // Maps the coordinate to physical space about the viewport centre, rounds there, and maps
        // back; viewport 400, logical 103, outer 0.5 gives physical 151.5, rounded to 152, back to
        // 104.
        return centre + (Math.round(physical) - centre) / outerScale;
    }

    private static Frame currentFrame() {
        Deque<Frame> frames = FRAMES.get();
        // The innermost pushed frame wins; nothing is pushed by this lookup itself.
        if (!frames.isEmpty()) return frames.peek();
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            // With no frame, the window size from the client is used at outer scale 1.
            return new Frame(1.0F, client.method_22683().method_4486(), client.method_22683().method_4502());
        }
        // Last fallback when no client or window exists, so the measuring and fitting methods
        // still run with a 640x360 viewport.
        return new Frame(1.0F, 640, 360);
    }

    /** Texte prêt à dessiner et son échelle. */
    record Prepared(class_2561 text, float scale) {}

    /**
     * Lines already adapted for the scale, plus that scale, which the draw methods apply once
     * around all of them.
     */
    private record Wrapped(List<class_2561> lines, float scale) {}

    /**
     * Values stored here come only from pushFrame, which clamps them, or from currentFrame's
     * fallbacks, which use outer scale 1.
     */
    private record Frame(float outerScale, int viewportWidth, int viewportHeight) {}
}
