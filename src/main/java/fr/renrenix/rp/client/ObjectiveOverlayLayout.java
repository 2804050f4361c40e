/*
 * Computes the screen layout of the objective card, which sits in the top-right corner: its
 * bounds, the medallion's centre and size, the text column and the width kept for a direction
 * arrow. Viewports narrower than 720 or shorter than 400 use a compact layout that takes a larger
 * share of the width. Every size is clamped so that tiny or non-positive viewports still give
 * positive widths and heights.
 */
package fr.renrenix.rp.client;

import net.minecraft.class_3532;

public final class ObjectiveOverlayLayout {
    private ObjectiveOverlayLayout() {
    }

    public static Card card(int viewportWidth, int viewportHeight, boolean hasDirection) {
        // Uses a default text height of 32, which gives a card height of 44.
        return card(viewportWidth, viewportHeight, hasDirection, 32);
    }

    public static Card card(
            int viewportWidth,
            int viewportHeight,
            boolean hasDirection,
            int textHeight) {
        int width = Math.max(1, viewportWidth);
        int height = Math.max(1, viewportHeight);
        boolean compact = width < 720 || height < 400;

        // The margin scales with the smaller side: 1920x1080 gives 1080/36=30, which is clamped to
        // 18.
        int margin = class_3532.method_15340(Math.min(width, height) / 36, 8, 18);
        // Compact cards use 3/4 of the width clamped to 212..224; others use 2/5 clamped to
        // 232..248, so 1920 wide gives 768, then 248.
        int responsiveWidth = compact ? width * 3 / 4 : width * 2 / 5;
        int maximumWidth = compact
                ? class_3532.method_15340(responsiveWidth, 212, 224)
                : class_3532.method_15340(responsiveWidth, 232, 248);
        int cardWidth = Math.min(Math.max(1, width - margin * 2), maximumWidth);
        int cardHeight = class_3532.method_15340(textHeight + 12, 44, 88);
        // The card never grows past the viewport minus both margins, with a floor of 1.
        cardHeight = Math.min(cardHeight, Math.max(1, height - margin * 2));

        int x = Math.max(0, width - margin - cardWidth);
        // y is normally the margin, but moves up when the card would run past the bottom edge.
        int y = class_3532.method_15340(margin, 0, Math.max(0, height - margin - cardHeight));
        // The medallion is the card height minus 16, clamped to 12..20, so a 44-high card gets 20.
        int medallionSize = Math.min(20, Math.max(12, cardHeight - 16));
        int medallionX = x + 8 + medallionSize / 2;
        int medallionY = y + cardHeight / 2;
        int directionWidth = hasDirection ? 34 : 0;
        int textX = medallionX + medallionSize / 2 + 6;
        // Text ends 8 before the card's right edge, and 34 further left when a direction arrow is
        // shown; its width never drops below 1.
        int textRight = x + cardWidth - 8 - directionWidth;

        return new Card(
                new Rect(x, y, cardWidth, cardHeight),
                medallionX,
                medallionY,
                medallionSize,
                textX,
                Math.max(1, textRight - textX),
                directionWidth,
                compact);
    }

    public record Card(
            Rect bounds,
            int medallionX,
            int medallionY,
            int medallionSize,
            int textX,
            int textWidth,
            int directionWidth,
            boolean compact) {
    }

    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public boolean inside(int viewportWidth, int viewportHeight) {
            return x >= 0 && y >= 0 && right() <= viewportWidth && bottom() <= viewportHeight;
        }
    }
}
