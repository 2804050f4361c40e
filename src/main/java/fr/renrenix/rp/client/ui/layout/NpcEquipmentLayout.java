/*
 * Computes a panel centered on the screen for an equipment screen, plus 42 slot positions inside
 * it, and switches to a smaller compact variant on small screens. The slot points are offsets
 * within the panel: they are derived from width only, so left and top are not added to them.
 * closeX and closeY place a 160-pixel span centered near the panel's bottom edge.
 */
package fr.renrenix.rp.client.ui.layout;

import java.util.ArrayList;
import java.util.List;

public record NpcEquipmentLayout(
        int left,
        int top,
        int width,
        int height,
        boolean compact,
        List<NpcEquipmentLayout.Point> slots
) {
    public record Point(int x, int y) {}

    public static NpcEquipmentLayout at(int screenWidth, int screenHeight) {
        // Compact when either dimension is small: 640x480 is compact because 640 < 660, while
        // 800x600 is not.
        boolean compact = screenWidth < 660 || screenHeight < 400;
        int width = Math.min(compact ? 380 : 620, screenWidth - 8);
        int height = compact ? 224 : 360;
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        // 6 emplacements d'équipement, puis l'inventaire 3x9 et la barre rapide de 9 cases.
        List<Point> slots = new ArrayList<>(42);
        // Six equal columns across the panel less 12-pixel margins, each 16-pixel slot centered in
        // its column: at width 620 the step is 99, so x runs 53, 152, 251 and so on.
        int armorStep = (width - 24) / 6;
        for (int i = 0; i < 6; i++) slots.add(new Point(12 + armorStep * i + (armorStep - 16) / 2, compact ? 48 : 85));
        int cell = compact ? 20 : 24;
        // Span of nine 16-pixel slots whose last one starts at 8 * cell; with cell 24 that is 208,
        // so inventoryX = (620 - 208) / 2 = 206.
        int inventoryWidth = 8 * cell + 16;
        int inventoryX = (width - inventoryWidth) / 2;
        int inventoryY = compact ? 90 : 162;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slots.add(new Point(inventoryX + column * cell, inventoryY + row * cell));
            }
        }
        // The hotbar reuses the inventory columns and sits 8 pixels below the last row's cells in
        // the full layout (210 + 24 = 234, then 242) and 4 pixels below in the compact one (130 +
        // 20 = 150, then 154).
        int hotbarY = compact ? 154 : 242;
        for (int column = 0; column < 9; column++) {
            slots.add(new Point(inventoryX + column * cell, hotbarY));
        }
        return new NpcEquipmentLayout(left, top, width, height, compact, List.copyOf(slots));
    }

    public int closeX() { return left + (width - 160) / 2; }
    public int closeY() { return top + height - 42; }
}
