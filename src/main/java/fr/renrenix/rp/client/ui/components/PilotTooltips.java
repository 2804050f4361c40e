/*
 * Draws a help tooltip for any HtmlScreen element whose own or inherited title attribute is
 * non-blank. render picks the target by hit-testing the pointer and walking up parents with
 * titledAncestor, falling back to the focused element during keyboard navigation. It then wraps
 * the title text, asks fit to clamp a panel inside the viewport, and paints a shadowed rounded box
 * with scaled text.
 */
package fr.renrenix.rp.client.ui.components;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

public final class PilotTooltips {

    private PilotTooltips() {}

    /**
     * Returns false when there is no layout, no titled target, or the target's box is hidden or
     * clipped out; otherwise true, whether or not anything was painted.
     */
    public static boolean render(class_332 context, HtmlScreen screen, UiElement focused, int mouseX, int mouseY) {
        if (screen.layout() == null) {
            return false;
        }

        UiElement pointerTarget = screen.scrollManager().hitTest(mouseX, mouseY).orElse(null);
        UiElement helpTarget = titledAncestor(pointerTarget);
        // Pointer mode anchors the panel at the mouse; focus mode anchors it under the element's
        // painted box.
        boolean pointerMode = helpTarget != null;
        if (helpTarget == null && screen.keyboardNavigation()) {
            helpTarget = titledAncestor(focused);
        }
        if (helpTarget == null) {
            return false;
        }
        // Close medallions get no tooltip but still count as handled.
        if (helpTarget.hasClass("astra-close-medallion") || helpTarget.hasClass("ui-close-medallion")) {
            return true;
        }

        var optionalBox = screen.layout().box(helpTarget);
        UiBox box = optionalBox.orElse(null);
        if (box == null || !box.visible() || !screen.scrollManager().intersectsPaintClip(box, screen.field_22789, screen.field_22790)) {
            return false;
        }

        float scale = (float) screen.layout().context().cssPixelScale();
        // Text is drawn at a scale where 9 renderer units equal the text-label token size at the
        // current CSS pixel scale.
        float textScale = RenrenixUiTokens.pixels("text-label") * scale / 9f;
        int padding = Math.max(2, Math.round(RenrenixUiTokens.pixels("space-3") * scale));
        int gap = Math.max(2, Math.round(RenrenixUiTokens.pixels("space-2") * scale));
        class_327 textRenderer = screen.textRenderer();
        int requestedWidth = Math.min(Math.round(280f * scale), screen.field_22789 - padding * 2);
        // The wrap width is divided by textScale because wrapping measures unscaled text, e.g.
        // width 280, padding 8 and scale 1.5 give (280 - 16) / 1.5 = 176 units.
        List<class_5481> lines = textRenderer.method_1728(RpText.readable(helpTarget.attribute("title")),
                (int)((requestedWidth - padding * 2) / textScale));
        int maxLineWidth = lines.stream().mapToInt(textRenderer::method_30880).max().orElse(0);
        int wantedWidth = (int)Math.ceil(maxLineWidth * textScale) + padding * 2;
        int lineHeight = Math.max(1, Math.round((RenrenixUiTokens.pixels("text-label") + 2) * scale));
        int anchorX = pointerMode ? mouseX + gap : (int)box.x();
        int anchorY = pointerMode ? mouseY + gap : (int)(box.bottom() + screen.scrollManager().paintOffsetY(box)) + gap;
        // This is the top edge used if the panel cannot fit below, with the scroll offset applied
        // so it matches where the box is painted.
        int above = (pointerMode ? mouseY : (int)(box.y() + screen.scrollManager().paintOffsetY(box))) - gap;
        Bounds tooltip = fit(screen.field_22789, screen.field_22790, wantedWidth, lines.size(), lineHeight,
                padding, anchorX, anchorY, above);
        int x = tooltip.x();
        int y = tooltip.y();
        int height = tooltip.height();
        int width = tooltip.width();

        class_332 g = context;
        // The matrix push is undone in finally so an exception cannot leave the pose stack
        // unbalanced.
        g.method_51448().method_22903();
        try {
            // Depth 400 lifts the tooltip above the rest of the screen.
            g.method_51448().method_46416(0, 0, 400);
            int radius = RenrenixUiTokens.pixels("radius-sm");
            // Three layers are drawn: a shadow offset by 2, a border, and a fill inset by 1 that
            // leaves a one-pixel border.
            rounded(g, x + 2, y + 2, width, height, radius, RenrenixUiTokens.color("overlay"));
            rounded(g, x, y, width, height, radius, RenrenixUiTokens.color("border-active"));
            rounded(g, x + 1, y + 1, width - 2, height - 2, radius - 1, RenrenixUiTokens.color("night"));
            g.method_51448().method_46416(x + padding, y + padding, 1f);
            g.method_51448().method_22905(textScale, textScale, 1f);
            g.method_51452();
            class_4597.class_4598 immediate = g.method_51450();
            for (int index = 0; index < tooltip.visibleLines(); index++) {
                // When fit cut off lines, the last visible row shows an ellipsis instead of its
                // text.
                boolean lastVisible = index == tooltip.visibleLines() - 1 && lines.size() > tooltip.visibleLines();
                class_5481 line = lastVisible
                        ? RpText.readable("…").method_30937()
                        : lines.get(index);
                // The row offset is divided by textScale because the matrix is already scaled.
                textRenderer.method_22942(line, 0, (int)(index * lineHeight / textScale),
                        RenrenixUiTokens.color("ivory"), false,
                        g.method_51448().method_23760().method_23761(), immediate,
                        class_327.class_6415.field_33993, 0, 0xF000F0);
            }
            g.method_51452();
        } finally { g.method_51448().method_22909(); }
        return true;
    }

    record Bounds(int x, int y, int width, int height, int visibleLines) {}

    /**
     * Worked case: viewport 400x300, wanted 500, margin 8, 40 lines of 12 gives width 384, (300 -
     * 32) / 12 = 22 lines, height 280. If 200 + 280 passes 292 it flips above, then y is clamped
     * into 8 to 12.
     */
    static Bounds fit(int viewportWidth, int viewportHeight, int wantedWidth, int lineCount, int lineHeight,
                      int margin, int anchorX, int belowY, int aboveY) {
        int width = Math.min(wantedWidth, viewportWidth - margin * 2);
        int maxVisibleLines = Math.min(lineCount, Math.max(1, (viewportHeight - margin * 4) / lineHeight));
        int height = maxVisibleLines * lineHeight + margin * 2;
        int x = Math.max(margin, Math.min(anchorX, viewportWidth - width - margin));
        int y = belowY + height <= viewportHeight - margin ? belowY : aboveY - height;
        y = Math.max(margin, Math.min(y, viewportHeight - height - margin));
        return new Bounds(x, y, width, height, maxVisibleLines);
    }

    /**
     * Returns the nearest element at or above the given one with a non-blank title, or null when
     * none exists or the input is null.
     */
    static UiElement titledAncestor(UiElement element) {
        for (UiElement current = element; current != null; current = current.parent()) {
            if (!current.attribute("title").isBlank()) return current;
        }
        return null;
    }

    /**
     * Coordinates are multiplied by 4 under a 0.25 scale, so the shape keeps its screen position
     * and size while ShapeRenderer works in quarter-pixel units.
     */
    private static void rounded(class_332 g, int x, int y, int width, int height, int radius, int color) {
        g.method_51448().method_22903();
        g.method_51448().method_22905(0.25f, 0.25f, 1f);
        ShapeRenderer.roundedRect(g, x * 4, y * 4, width * 4, height * 4, radius * 4, color);
        g.method_51448().method_22909();
    }
}
