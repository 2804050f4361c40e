/*
 * Takes the outer radius as the smaller of 154 and what fits after reserving 112 vertical and 24
 * horizontal pixels. It centers the whole 2*outer + 112 block vertically and sets the inner radius
 * to 38% of the outer, clamped to 24..58. Title, details and footer rows are offsets from that
 * block.
 */
package fr.renrenix.rp.client.ui.layout;

/** Vertically centers the emote wheel together with its briefing and footer. */
public record EmoteWheelLayout(
        int centerX,
        int centerY,
        int outerRadius,
        int innerRadius,
        int titleY,
        int detailsY,
        int footerY) {

    public static EmoteWheelLayout at(int width, int height) {
        int outer = Math.min(154, Math.min((height - 112) / 2, (width - 24) / 2));
        int top = (height - (outer * 2 + 112)) / 2;
        int centerY = top + 24 + outer;
        int inner = Math.max(24, Math.min(58, Math.round(outer * 0.38F)));
        return new EmoteWheelLayout(width / 2, centerY, outer, inner,
                top + 4, centerY + outer + 8, centerY + outer + 44);
    }
}
