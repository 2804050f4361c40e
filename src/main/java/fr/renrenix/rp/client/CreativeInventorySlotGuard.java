/*
 * Removes slots from a handler's slot list when their parent index falls in a fixed half-open
 * band. The index test is public, so callers can reuse it on its own. A null handler is ignored.
 */
package fr.renrenix.rp.client;

import net.minecraft.class_1703;

public final class CreativeInventorySlotGuard {
    private CreativeInventorySlotGuard() {
    }

    // Auxiliary slots occupy parent indices 46 (inclusive) to 66 (exclusive).
    public static boolean isAuxiliaryParentSlotIndex(int parentSlotIndex) {
        return parentSlotIndex >= 46
                && parentSlotIndex < 66;
    }

    public static void removeAuxiliarySlots(class_1703 handler) {
        if (handler == null) {
            return;
        }

        handler.field_7761.removeIf(slot -> isAuxiliaryParentSlotIndex(slot.method_34266()));
    }
}
