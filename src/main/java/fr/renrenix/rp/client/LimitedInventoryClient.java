/*
 * Hides and repositions inventory slots for players who use the limited inventory.
 * usesLimitedInventory gates both methods. isHiddenSlot decides visibility per slot, combining the
 * allowed slot IDs with the current screen's presentation. layoutRenrenixInventory rewrites slot
 * coordinates by slot ID through the mixin accessor. Pouch and quiver positions come from the open
 * screen's presentation when it has one.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.ui.RenrenixInventoryLayout;
import fr.renrenix.rp.client.ui.InventoryCompanionHost;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.mixin.SlotAccessor;

import net.minecraft.class_1703;
import net.minecraft.class_1723;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_746;

public final class LimitedInventoryClient {
    /**
     * Pixel offsets, relative to the inventory screen, used by layoutRenrenixInventory.
     */
    public static final int ARMOR_X = 17;
    public static final int ARMOR_Y = 52;
    public static final int ARMOR_GAP = 22;
    public static final int OFFHAND_X = 64;
    public static final int OFFHAND_Y = 126;
    public static final int STORAGE_X = 130;
    public static final int STORAGE_FIRST_Y = 60;
    public static final int STORAGE_ROW_GAP = 22;
    public static final int HOTBAR_Y = 120;
    public static final int POUCH_X = 142;
    public static final int POUCH_Y = 77;
    public static final int POUCH_ROW_GAP = 20;

    private LimitedInventoryClient() {
    }

    public static boolean usesLimitedInventory() {
        class_746 player = class_310.method_1551().field_1724;
        // False when there is no player or when either of the two player checks is true, which
        // leaves those players on the normal inventory.
        return player != null && !player.method_7337() && !player.method_7325();
    }

    public static boolean isHiddenSlot(class_1703 handler, class_1735 slot) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || !usesLimitedInventory() || slot == null) {
            return false;
        }
        SlotAccessor accessor = (SlotAccessor) slot;
        boolean playerInventorySlot = accessor.renrenixRp$getInventory() == player.method_31548();
        // In the player's own inventory screen, an ID outside the allowed set is always hidden;
        // otherwise the open screen's presentation decides, and without one the slot stays
        // visible.
        if (handler instanceof class_1723) {
            int id = accessor.renrenixRp$getId();
            if (!LimitedInventoryManager.isAllowedPlayerScreenSlotId(id)) {
                return true;
            }
            if (class_310.method_1551().field_1755 instanceof InventoryCompanionHost host) {
                fr.renrenix.rp.client.ui.RenrenixInventoryLayout.Presentation presentation = host.renrenixRp$inventoryView().presentation();
                return !presentation.slotVisible(id);
            }
            return false;
        }
        // In other containers, only the player's own inventory slots with index 27–35 are hidden.
        return playerInventorySlot && slot.method_34266() >= 27 && slot.method_34266() < 36;
    }

    public static void layoutRenrenixInventory(class_1703 handler, int left, int top) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || !usesLimitedInventory() || !(handler instanceof class_1723)) {
            return;
        }
        // Slots are mapped by ID, and IDs outside these ranges keep their position. Example: ID 20
        // gives storage index 11, so x = 130 + 2 × 18 = 166 and y = 60 + 22 = 82.
        for (class_1735 slot : handler.field_7761) {
            SlotAccessor accessor = (SlotAccessor) slot;
            int id = accessor.renrenixRp$getId();
            if (id >= 9 && id <= 26) {
                int inventoryIndex = id - 9;
                accessor.renrenixRp$setX(STORAGE_X + (inventoryIndex % 9) * 18);
                accessor.renrenixRp$setY(STORAGE_FIRST_Y + (inventoryIndex / 9) * STORAGE_ROW_GAP);
            } else if (id >= 36 && id <= 44) {
                accessor.renrenixRp$setX(STORAGE_X + (id - 36) * 18);
                accessor.renrenixRp$setY(HOTBAR_Y);
            } else if (id >= 5 && id <= 8) {
                accessor.renrenixRp$setX(ARMOR_X);
                accessor.renrenixRp$setY(ARMOR_Y + (id - 5) * ARMOR_GAP);
            } else if (id == 45) {
                accessor.renrenixRp$setX(OFFHAND_X);
                accessor.renrenixRp$setY(OFFHAND_Y);
            } else if (id >= 46 && id < 56) {
                int pouchIndex = id - 46;
                class_437 currentScreen = class_310.method_1551().field_1755;
                fr.renrenix.rp.client.ui.RenrenixInventoryLayout.Presentation presentation = currentScreen instanceof InventoryCompanionHost host
                    ? host.renrenixRp$inventoryView().presentation()
                    : fr.renrenix.rp.client.ui.RenrenixInventoryLayout.presentation(0, fr.renrenix.rp.client.ui.RenrenixInventoryLayout.Drawer.POUCH);
                accessor.renrenixRp$setX(presentation.pouchX() + (pouchIndex % 5) * 18);
                accessor.renrenixRp$setY(presentation.pouchY() + (pouchIndex / 5) * POUCH_ROW_GAP);
            } else if (id >= 56 && id < 66) {
                int quiverIndex = id - 56;
                class_437 currentScreen = class_310.method_1551().field_1755;
                var presentation = currentScreen instanceof InventoryCompanionHost host
                    ? host.renrenixRp$inventoryView().presentation()
                    : RenrenixInventoryLayout.presentation(0, RenrenixInventoryLayout.Drawer.QUIVER);
                accessor.renrenixRp$setX(presentation.quiverX() + (quiverIndex % 5) * 18);
                accessor.renrenixRp$setY(presentation.quiverY() + (quiverIndex / 5) * POUCH_ROW_GAP);
            }
        }
    }
}
