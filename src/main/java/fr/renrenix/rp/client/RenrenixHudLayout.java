/*
 * Computes screen positions for the two vital gauges and the resource bar, plus a chat offset,
 * from plain ints. Each input is first forced to a usable minimum, so tiny or zero screens still
 * give non-negative coordinates and sizes of at least 1.
 */
package fr.renrenix.rp.client;

/** Pure HUD geometry. */
public final class RenrenixHudLayout {
    private static final int GAUGE_GAP = 4, VERTICAL_LIFT = 8, RESOURCE_HORIZONTAL_MARGIN = 10,
            RESOURCE_BOTTOM_MARGIN = 23, CHAT_CLEARANCE = 10;

    private RenrenixHudLayout() {}

    /**
     * E.g. 320×240 screen, size 40, margins 10, health LEFT: gap 4, group width 84, y =
     * 240−40−10−8 = 182, health at x 10 and food at x 54.
     */
    public static Vitals vitals(int screenWidth, int screenHeight, int gaugeSize,
                                int marginX, int marginY, String healthSide, String hungerSide) {
        int safeScreenWidth = Math.max(2, screenWidth);
        int safeScreenHeight = Math.max(1, screenHeight);
        int safeGap = Math.min(GAUGE_GAP, Math.max(0, safeScreenWidth - 2));
        // Two gauges plus the gap must fit across, and one gauge must fit vertically.
        int maximumSize = Math.max(1, Math.min(safeScreenHeight, (safeScreenWidth - safeGap) / 2));
        int safeSize = clamp(gaugeSize, 1, maximumSize);
        int groupWidth = safeSize * 2 + safeGap;
        int maximumMargin = Math.max(0, safeScreenWidth - groupWidth);
        int safeMarginX = clamp(marginX, 0, maximumMargin);
        int safeMarginY = clamp(marginY, 0, Math.max(0, safeScreenHeight - safeSize));
        int leftGroupX = safeMarginX;
        int rightGroupX = Math.max(0, safeScreenWidth - safeMarginX - groupWidth);
        int y = Math.max(0, safeScreenHeight - safeSize - safeMarginY - VERTICAL_LIFT);
        int healthX = sideX(healthSide, leftGroupX, rightGroupX);
        // Food always sits right after health, keeping both gauges in one group.
        int foodX = healthX + safeSize + safeGap;
        return new Vitals(new Gauge(healthX, y, safeSize), new Gauge(foodX, y, safeSize));
    }

    /**
     * E.g. 320×240, preferred 182, source 182×5: inset 10, width 182, height max(8, 5) = 8, x 69,
     * y = 240−8−23 = 209.
     */
    public static ResourceBar resourceBar(int screenWidth, int screenHeight, int preferredWidth,
                                          int sourceWidth, int sourceHeight) {
        int safeScreenWidth = Math.max(1, screenWidth);
        int safeScreenHeight = Math.max(1, screenHeight);
        int safeSourceWidth = Math.max(1, sourceWidth);
        int safeSourceHeight = Math.max(1, sourceHeight);
        int horizontalInset = Math.min(RESOURCE_HORIZONTAL_MARGIN, Math.max(0, (safeScreenWidth - 1) / 2));
        int availableWidth = Math.max(1, safeScreenWidth - horizontalInset * 2);
        int width = clamp(preferredWidth, 1, availableWidth);
        // Height keeps the source aspect ratio but never drops below 8, then is capped by the
        // screen height.
        int proportionalHeight = Math.max(8, Math.round(width * ((float) safeSourceHeight / safeSourceWidth)));
        int height = Math.min(safeScreenHeight, proportionalHeight);
        int x = Math.max(0, (safeScreenWidth - width) / 2);
        int availableBottomMargin = Math.max(0, safeScreenHeight - height);
        int y = Math.max(0, safeScreenHeight - height - Math.min(RESOURCE_BOTTOM_MARGIN, availableBottomMargin));
        return new ResourceBar(x, y, width, height);
    }

    public static int chatVerticalOffset(int gaugeSize) {
        // Gauge 40 gives 50; gauge 10 gives 20, raised to 32; results stop at 60.
        return clamp(Math.max(1, gaugeSize) + CHAT_CLEARANCE, 32, 60);
    }

    private static int sideX(String side, int leftX, int rightX) {
        // Only "RIGHT", ignoring case, picks the right group; null or anything else goes left.
        return "RIGHT".equalsIgnoreCase(side == null ? "" : side) ? rightX : leftX;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Gauge(int x, int y, int size) {}
    public record Vitals(Gauge health, Gauge food) {}
    public record ResourceBar(int x, int y, int width, int height) {}
}
