/*
 * Picks a text pixel scale of 2 when both physical sides are at least 640, or 1 otherwise, and
 * divides the physical size by it to get a logical canvas. It then asks CinematicOverlayLayout for
 * boat geometry on that canvas. The instance methods map canvas values back out: to GUI units by
 * multiplying by textPixelScale / guiScale, or to physical pixels by multiplying by
 * textPixelScale. Sizes are clamped to at least 1, and a non-finite or non-positive GUI scale
 * becomes 1.
 */
package fr.renrenix.rp.client.ui.layout;

import fr.renrenix.rp.client.screen.CinematicOverlayLayout;

/** Lays out the boat presentation overlay on a physical-pixel canvas and maps it to GUI units. */
public record BoatPresentationLayout(
        int physicalWidth,
        int physicalHeight,
        double guiScale,
        int textPixelScale,
        int canvasWidth,
        int canvasHeight,
        CinematicOverlayLayout.Boat geometry) {

    public static final int LINE_HEIGHT = 13;

    /**
     * Example: 1920x1080 physical gives pixels 2 and a 960x540 canvas, while 1280x600 keeps pixels
     * 1 because the height is under 640.
     */
    public static BoatPresentationLayout at(int physicalWidth, int physicalHeight, double guiScale, int routeLines) {
        int pw = Math.max(1, physicalWidth);
        int ph = Math.max(1, physicalHeight);
        double gui = Double.isFinite(guiScale) && guiScale > 0.0 ? guiScale : 1.0;
        int pixels = pw >= 640 && ph >= 640 ? 2 : 1;
        int width = Math.max(1, pw / pixels);
        int height = Math.max(1, ph / pixels);
        return new BoatPresentationLayout(pw, ph, gui, pixels, width, height,
                CinematicOverlayLayout.boat(width, height, routeLines));
    }

    /**
     * GUI units per canvas unit; e.g. pixel scale 2 with GUI scale 4 gives 0.5.
     */
    public float scale() {
        return (float) (textPixelScale / guiScale);
    }

    /** Converts a logical rectangle into integer GUI coordinates without shrinking it. */
    public CinematicOverlayLayout.Rect guiRect(CinematicOverlayLayout.Rect canvas) {
        // The origin is floored and the far edges ceiled, so a fractional scale can only grow the
        // result; at scale 0.5 a rectangle from x 5 to right edge 16 becomes x 2, width 6 rather
        // than 5.5.
        int x = (int) Math.floor(canvas.x() * scale());
        int y = (int) Math.floor(canvas.y() * scale());
        int right = (int) Math.ceil(canvas.right() * scale());
        int bottom = (int) Math.ceil(canvas.bottom() * scale());
        return new CinematicOverlayLayout.Rect(x, y, right - x, bottom - y);
    }

    public CinematicOverlayLayout.Rect physicalRect(CinematicOverlayLayout.Rect canvas) {
        return new CinematicOverlayLayout.Rect(canvas.x() * textPixelScale, canvas.y() * textPixelScale,
                canvas.width() * textPixelScale, canvas.height() * textPixelScale);
    }

    /**
     * Rounds to the nearest physical pixel in canvas units; at pixel scale 2, 3.3 becomes
     * round(6.6) / 2 = 3.5.
     */
    public float snapText(float coordinate) {
        return (float) Math.round(coordinate * textPixelScale) / textPixelScale;
    }
}
