/*
 * Paints the chipped anvil screen's static decoration from the offsets in a ChippedAnvilLayout:
 * frame draws the outer panel, header and footer rules and forge icon, workshop draws the station
 * cards with their slot wells, the status strip and the inventory tray, and medallion draws a
 * round gradient button holding the close icon. Every shape helper builds its own UiShapeBatch and
 * flushes it before returning, so its shapes are submitted before any icon drawn afterwards.
 * Colours are looked up by token name in RenrenixUiTokens, and the two medallion gradients are
 * built once when the class loads.
 */
package fr.renrenix.rp.client.ui.components;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.ui.engine.render.CssLinearGradient;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;
import fr.renrenix.rp.client.ui.layout.ChippedAnvilLayout;
import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Paintings propres aux composants de l'enclume sans dupliquer les primitives générales. */
public final class ChippedAnvilPainter {
    private static final class_2960 FORGE_ICON =
        new class_2960("renrenix_rp", "textures/gui/immersive/engraved/forge-icon.png");
    private static final class_2960 CLOSE_ICON =
        new class_2960("renrenix_rp", "textures/gui/options/v3/icon_close.png");
    /**
     * Parsed during class initialisation, so a token value that does not parse as a gradient makes
     * gradient throw and the class fail to load.
     */
    private static final CssLinearGradient.Spec MEDALLION = gradient("surface-raised", "indigo");
    private static final CssLinearGradient.Spec MEDALLION_ACTIVE = gradient("button-hover-top", "button-hover-bottom");

    private ChippedAnvilPainter() {}

    /** Habillage non interactif du composant. */
    public static void frame(class_332 context, int left, int top, ChippedAnvilLayout geometry) {
        RenrenixNativePainter.panel(context, left, top, geometry.width(), geometry.height(), "indigo", "accent");
        UiShapeBatch batch = new UiShapeBatch(context);
        // Header rule is 1 px tall with no corner radius, inset 16 px on each side, hence the
        // width minus 32.
        batch.roundedRect(left + 16, top + geometry.headerRuleY(), geometry.width() - 32, 1, 0, RenrenixUiTokens.color("border"));
        // The footer rule is skipped in compact layouts; when drawn it is inset 18 px per side.
        if (!geometry.compact()) {
            batch.roundedRect(left + 18, top + geometry.footerRuleY(), geometry.width() - 36, 1, 0, RenrenixUiTokens.color("border-subtle"));
        }
        batch.flush();
        // The icon is drawn as a square whose side is the rect's width; its height is not used.
        ChippedAnvilLayout.Rect icon = geometry.headerIcon();
        icon(context, FORGE_ICON, left + icon.x(), top + icon.y(), icon.width());
    }

    /** Station, cadres d'emplacements et grille principale sur une table d'atelier cohérente. */
    public static void workshop(class_332 context, int left, int top, ChippedAnvilLayout geometry, boolean ready) {
        List<ChippedAnvilLayout.Rect> cards = geometry.stationCards();
        // The slot at index 2 is the one that changes with readiness: its card border turns
        // navigation-gold and its well switches to the ready colours. slots() must hold at least
        // as many points as there are station cards.
        for (int index = 0; index < cards.size(); index++) {
            ChippedAnvilLayout.Rect card = cards.get(index);
            panel(context, left + card.x(), top + card.y(), card.width(), card.height(),
                "surface-card", index == 2 && ready ? "navigation-gold" : "border", 8);
            ChippedAnvilLayout.Point slot = geometry.slots().get(index);
            // A 28 px well starting 6 px up and left of the slot point leaves 6 px around a 16 px
            // item (6 + 16 + 6 = 28).
            slotWell(context, left + slot.x() - 6, top + slot.y() - 6, 28, index == 2 && ready);
        }
        ChippedAnvilLayout.Rect bench = geometry.workbench();
        // The status strip is a fixed 19 px tall and starts 3 px above statusY.
        panel(context, left + bench.x(), top + geometry.statusY() - 3, bench.width(), 19,
            "surface", "border-subtle", 6);
        ChippedAnvilLayout.Rect tray = geometry.inventoryTray();
        panel(context, left + tray.x(), top + tray.y(), tray.width(), tray.height(), "surface-navy", "border-subtle", 8);
    }

    /**
     * Two nested outlines: the outer one is filled with the night colour, the inner one is inset 2
     * px, gets fill value 0 and a smaller radius, and both border colours switch with ready.
     */
    public static void slotWell(class_332 context, int x, int y, int size, boolean ready) {
        UiShapeBatch batch = new UiShapeBatch(context);
        batch.borderedRoundedRect(x, y, size, size, UiShapeBatch.CornerRadii.uniform(3),
            RenrenixUiTokens.color("night"), 1, RenrenixUiTokens.color(ready ? "ornament" : "border"));
        batch.borderedRoundedRect(x + 2, y + 2, size - 4, size - 4, UiShapeBatch.CornerRadii.uniform(2),
            0, 1, RenrenixUiTokens.color(ready ? "border" : "border-inset"));
        batch.flush();
    }

    public static void guide(class_332 context, int left, int top, int width, int height) {
        panel(context, left, top, width, height, "surface-navy", "border", 10);
    }

    /**
     * Radius is half the size, so the square renders as a circle; with size 20 the outer shapes
     * have radius 10 and the inner ring, inset 3 px, is 14 px wide with radius 7.
     */
    public static void medallion(class_332 context, int centerX, int centerY, int size, boolean selected) {
        int left = centerX - size / 2;
        int top = centerY - size / 2;
        float radius = size / 2f;
        UiShapeBatch batch = new UiShapeBatch(context);
        batch.roundedLinearGradient(left, top, size, size, UiShapeBatch.CornerRadii.uniform(radius),
            selected ? MEDALLION_ACTIVE : MEDALLION, 1);
        batch.borderedRoundedRect(left, top, size, size, UiShapeBatch.CornerRadii.uniform(radius),
            0, 1, RenrenixUiTokens.color(selected ? "ornament" : "navigation-gold"));
        batch.borderedRoundedRect(left + 3, top + 3, size - 6, size - 6, UiShapeBatch.CornerRadii.uniform(radius - 3),
            0, 1, RenrenixUiTokens.color(selected ? "border-active" : "border-inset"));
        batch.flush();
        // The close icon covers the whole medallion square, shifted down by one pixel.
        icon(context, CLOSE_ICON, left, top + 1, size);
    }

    private static void panel(class_332 context, int x, int y, int width, int height, String fill, String border, int radius) {
        UiShapeBatch batch = new UiShapeBatch(context);
        batch.borderedRoundedRect(x, y, width, height, UiShapeBatch.CornerRadii.uniform(radius),
            RenrenixUiTokens.color(fill), 1, RenrenixUiTokens.color(border));
        batch.flush();
    }

    /**
     * Builds a top-to-bottom CSS string such as linear-gradient(180deg,<top value>,<bottom value>)
     * from raw token values.
     */
    private static CssLinearGradient.Spec gradient(String top, String bottom) {
        return CssLinearGradient.parse("linear-gradient(180deg," + RenrenixUiTokens.value(top) + "," + RenrenixUiTokens.value(bottom) + ")").orElseThrow();
    }

    /**
     * Enables blending with the default function and resets the shader colour to opaque white so
     * an earlier tint does not colour the icon; the finally block disables blending even if the
     * draw throws.
     */
    private static void icon(class_332 context, class_2960 texture, int x, int y, int size) {
        context.method_51452();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        try {
            // The full 256 by 256 texture area is scaled into a size by size square.
            context.method_25293(texture, x, y, size, size, 0, 0, 256, 256, 256, 256);
        } finally {
            RenderSystem.disableBlend();
        }
    }
}
