/*
 * Centers a fixed-height panel, 224 tall in compact mode (below 800x440) and 360 otherwise, with
 * its width capped at the viewport minus 16. Unlike the other layouts, every position returned
 * here is an absolute screen coordinate. Tracks are stacked trackGap apart from firstTrackY, and
 * the action button is right-aligned 20 in from the panel edge.
 */
package fr.renrenix.rp.client.ui.layout;

/** Lays out the lockpicking screen, with a compact variant for small viewports. */
public record LockpickingLayout(
        int left,
        int top,
        int width,
        int height,
        boolean compact,
        int trackX,
        int trackWidth,
        int firstTrackY,
        int trackGap,
        int statusY,
        int footerY) {

    public static LockpickingLayout at(int viewportWidth, int viewportHeight) {
        boolean compact = viewportWidth < 800 || viewportHeight < 440;
        int width = Math.min(compact ? 680 : 720, viewportWidth - 16);
        int height = compact ? 224 : 360;
        int left = (viewportWidth - width) / 2;
        int top = (viewportHeight - height) / 2;
        int trackInset = compact ? 44 : 64;
        return new LockpickingLayout(left, top, width, height, compact,
                left + trackInset, width - trackInset - (compact ? 28 : 40),
                top + (compact ? 58 : 94), compact ? 26 : 44,
                top + (compact ? 162 : 286), top + height - 42);
    }

    /**
     * Example: in full-size mode with top 100, track 2 sits at 100 + 94 + 2 * 44 = 282.
     */
    public int trackY(int index) {
        return firstTrackY + index * trackGap;
    }

    public int cancelX() {
        return left + 20;
    }

    public int actionX() {
        return left + width - actionWidth() - 20;
    }

    public int actionWidth() {
        return Math.min(208, width - 144);
    }
}
