/*
 * Works out the canvas size for notices in a given window, and the scale between canvas units and
 * GUI units. forViewport derives a physical scale from the window height, turns it into a render
 * scale relative to the GUI scale, then fits the canvas width under a cap.
 */
package fr.renrenix.rp.client.notifications;

public record CompactNoticeLayout(int canvasWidth, int canvasHeight, float renderScale, int guiWidth, int guiHeight, float physicalScale) {
    public static final int MAX_WIDTH = 240;
    public static final int TEXT_X = 44;
    public static final int RIGHT_INSET = 12;

    public static CompactNoticeLayout forViewport(int physicalWidth, int physicalHeight, double guiScale, int canvasHeight) {
        return forViewport(physicalWidth, physicalHeight, guiScale, canvasHeight, MAX_WIDTH);
    }

    public static CompactNoticeLayout forViewport(int physicalWidth, int physicalHeight, double guiScale, int canvasHeight, int maximumCanvasWidth) {
        double safeGuiScale = Double.isFinite(guiScale) && guiScale > 0.0 ? guiScale : 1.0;
        // Non-finite or non-positive GUI scales count as 1. Example: height 1080 with guiScale 3
        // gives 1080*3/720 = 4.5, clamped to 1.5, so renderScale is 1.5/3 = 0.5. Width 1920 then
        // gives floor(1920/0.5) - 12 = 3828, the canvas becomes min(240, 3828) = 240, and guiWidth
        // is ceil(240*0.5) = 120.
        float physicalScale = (float) Math.max(1.0, Math.min(1.5, Math.max(1, physicalHeight) * safeGuiScale / 720.0));
        float renderScale = (float) (physicalScale / safeGuiScale);
        int availableWidth = Math.max(1, (int) Math.floor(Math.max(1, physicalWidth) / renderScale) - RIGHT_INSET);
        int canvasWidth = Math.min(maximumCanvasWidth, availableWidth);
        return new CompactNoticeLayout(canvasWidth, canvasHeight, renderScale, (int) Math.ceil(canvasWidth * renderScale), (int) Math.ceil(canvasHeight * renderScale), physicalScale);
    }

    public int textWidth() { return Math.max(1, canvasWidth - TEXT_X - RIGHT_INSET); }

    public static float centeredTop(int lineCount, float lineHeight, float centerY) {
        // A lineCount below 1 is treated as 1.
        return centerY - Math.max(1, lineCount) * lineHeight / 2f;
    }
}
