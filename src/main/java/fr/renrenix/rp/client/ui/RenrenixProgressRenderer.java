/*
 * Draws a rounded, layered progress bar that fills either from zero or between two fractions of
 * the track. Layers go from back to front: a shadow offset by (2, 3), an outer edge, an inner
 * edge, a gradient track with a thin top highlight, then the fill. The fill is a solid base under
 * a gradient, plus two gloss lines. segment() does the fill's pixel math on its own, and fade()
 * scales each layer's alpha by the opacity argument.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;

import net.minecraft.class_332;
import net.minecraft.class_3532;

public final class RenrenixProgressRenderer {
    static final int TRACK_EDGE = 0xFF7A6843;
    static final int TRACK_INNER_EDGE = 0xFF302A2E;
    static final int TRACK_TOP = 0xFF1A1D31;
    static final int TRACK_BOTTOM = 0xFF080A14;
    static final int FILL_TOP = 0xFFD6C18B;
    static final int FILL_BOTTOM = 0xFF927743;

    private RenrenixProgressRenderer() {
    }

    public static void draw(class_332 context, int x, int y, int width, int height, float progress, double opacity) {
        drawRange(context, x, y, width, height, 0.0F, progress, opacity);
    }

    public static void drawRange(
            class_332 context,
            int x,
            int y,
            int width,
            int height,
            float rangeStart,
            float rangeEnd,
            double opacity
    ) {
        // Nothing is drawn for a null context, an empty size or an opacity of zero or less.
        if (context == null || width <= 0 || height <= 0 || opacity <= 0.0) {
            return;
        }

        float alpha = (float) class_3532.method_15350(opacity, 0.0, 1.0);
        // A non-finite start becomes 0. The end is clamped to at least the start, so the range is
        // never inverted, and a non-finite end yields an empty range.
        float cleanStart = Float.isFinite(rangeStart) ? class_3532.method_15363(rangeStart, 0.0F, 1.0F) : 0.0F;
        float cleanEnd = Float.isFinite(rangeEnd)
                ? class_3532.method_15363(rangeEnd, cleanStart, 1.0F)
                : cleanStart;
        // A radius of half the height gives pill-shaped ends.
        int radius = Math.max(1, height / 2);
        ShapeRenderer.roundedRect(context, x + 2, y + 3, width, height, radius, fade(0x72000000, alpha));
        ShapeRenderer.roundedRect(context, x, y, width, height, radius, fade(TRACK_EDGE, alpha));
        ShapeRenderer.roundedRect(
                context,
                x + 1,
                y + 1,
                Math.max(1, width - 2),
                Math.max(1, height - 2),
                Math.max(1, radius - 1),
                fade(TRACK_INNER_EDGE, alpha)
        );
        // The track sits 2 pixels inside the outer edge, so the fill never covers the two border
        // rings.
        int trackX = x + 2;
        int trackY = y + 2;
        int trackWidth = Math.max(1, width - 4);
        int trackHeight = Math.max(1, height - 4);
        int trackRadius = Math.max(1, trackHeight / 2);
        ShapeRenderer.roundedVerticalGradient(
                context,
                trackX,
                trackY,
                trackWidth,
                trackHeight,
                trackRadius,
                fade(TRACK_TOP, alpha),
                fade(TRACK_BOTTOM, alpha)
        );
        // The highlight is inset past the rounded ends and is skipped when the track is too narrow
        // to leave any width.
        int highlightInset = Math.min(trackWidth / 2, trackRadius + 2);
        int highlightWidth = trackWidth - highlightInset * 2;
        if (highlightWidth > 0) {
            ShapeRenderer.roundedRect(
                    context,
                    trackX + highlightInset,
                    trackY + 1,
                    highlightWidth,
                    1,
                    1,
                    fade(0x385E637E, alpha)
            );
        }

        Segment segment = segment(trackWidth, trackHeight, cleanStart, cleanEnd);
        // An empty segment leaves only the track and its borders drawn.
        if (segment.width() <= 0) {
            return;
        }
        int segmentX = trackX + segment.x();
        // The radius is capped at half the segment width, so short fills stay rounded without
        // overshooting their width.
        int segmentRadius = Math.max(1, Math.min(trackRadius, segment.width() / 2));
        ShapeRenderer.roundedRect(
                context,
                segmentX,
                trackY,
                segment.width(),
                trackHeight,
                segmentRadius,
                fade(FILL_BOTTOM, alpha)
        );
        ShapeRenderer.roundedVerticalGradient(
                context,
                segmentX,
                trackY,
                segment.width(),
                trackHeight,
                segmentRadius,
                fade(FILL_TOP, alpha),
                fade(FILL_BOTTOM, alpha)
        );
        // Gloss lines need at least 5 pixels in both directions. They sit 1 pixel inside the top
        // and bottom edges and 2 pixels in from the sides.
        if (trackHeight >= 5 && segment.width() >= 5) {
            int glossWidth = Math.max(1, segment.width() - 4);
            int glossRadius = Math.max(1, Math.min(2, glossWidth / 2));
            ShapeRenderer.roundedRect(context, segmentX + 2, trackY + 1, glossWidth, 1, glossRadius, fade(0x82F5E7BD, alpha));
            ShapeRenderer.roundedRect(
                    context,
                    segmentX + 2,
                    trackY + trackHeight - 2,
                    glossWidth,
                    1,
                    glossRadius,
                    fade(0x7A67502E, alpha)
            );
        }
    }

    /**
     * Converts fractions to a pixel span, then widens a short span to the track height, centred on
     * the raw span and kept inside the track. For width 100 and height 10, 0.5..0.52 gives a raw
     * span of 50..52, widened to 10 pixels starting at 46. A span of 0..0.03 would start at -3 and
     * is clamped to (0, 10).
     */
    public static Segment segment(int trackWidth, int trackHeight, float rangeStart, float rangeEnd) {
        int cleanWidth = Math.max(0, trackWidth);
        int cleanHeight = Math.max(1, trackHeight);
        float start = Float.isFinite(rangeStart) ? class_3532.method_15363(rangeStart, 0.0F, 1.0F) : 0.0F;
        float end = Float.isFinite(rangeEnd) ? class_3532.method_15363(rangeEnd, start, 1.0F) : start;
        int rawStart = class_3532.method_15340(Math.round(cleanWidth * start), 0, cleanWidth);
        int rawEnd = class_3532.method_15340(Math.round(cleanWidth * end), rawStart, cleanWidth);
        int rawWidth = rawEnd - rawStart;
        // A zero-width track or an empty range returns width 0 at the raw start.
        if (cleanWidth == 0 || rawWidth <= 0) {
            return new Segment(rawStart, 0);
        }

        int visibleWidth = Math.min(
                cleanWidth,
                Math.max(rawWidth, Math.min(cleanHeight, cleanWidth))
        );
        int centeredStart = rawStart - Math.max(0, visibleWidth - rawWidth) / 2;
        int visibleStart = class_3532.method_15340(centeredStart, 0, Math.max(0, cleanWidth - visibleWidth));
        return new Segment(visibleStart, visibleWidth);
    }

    /**
     * The existing alpha is scaled rather than replaced. An alpha of 255 at opacity 0.5 becomes
     * round(127.5) = 128.
     */
    private static int fade(int color, float opacity) {
        int sourceAlpha = color >>> 24;
        int resultAlpha = class_3532.method_15340(Math.round(sourceAlpha * opacity), 0, 255);
        return (color & 0x00FFFFFF) | (resultAlpha << 24);
    }

    /**
     * x is an offset from the track's left edge, not a screen coordinate.
     */
    public record Segment(int x, int width) {
    }
}
