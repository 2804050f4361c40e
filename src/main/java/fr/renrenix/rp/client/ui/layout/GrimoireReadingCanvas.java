package fr.renrenix.rp.client.ui.layout;

/** Resolves readable parchment text from one stable integer-pixel canvas. */
public record GrimoireReadingCanvas(int width, int height, float scale, int physicalScale) {

    /**
     * Uses a 2x pixel scale when the window is at least 640 physical pixels tall,
     * otherwise 1x; an invalid GUI scale is treated as 1.
     */
    public static GrimoireReadingCanvas at(int guiWidth, int guiHeight, double guiScale) {
        double factor = Double.isFinite(guiScale) && guiScale > 0.0 ? guiScale : 1.0;
        // Physical height is guiHeight * factor. For example, 480x270 at GUI scale 4 is 1080 tall,
        // which gives scale 0.5 and a 960x540 canvas.
        int physical = guiHeight * factor >= 640.0D ? 2 : 1;
        float scale = (float) (physical / factor);
        return new GrimoireReadingCanvas(
                Math.max(1, (int) Math.floor(guiWidth / scale)),
                Math.max(1, (int) Math.floor(guiHeight / scale)),
                scale,
                physical);
    }
}
