package fr.renrenix.rp.inventory;

import fr.renrenix.rp.data.CoinPouchInventory;

import java.util.Objects;

import net.minecraft.class_1735;
import net.minecraft.class_1799;

/**
 * Slot bound to one player's coin pouch: only coins go in.
 */
public final class CoinPouchSlot extends class_1735 {
    /**
     * Throws IndexOutOfBoundsException unless index is 0 to 9.
     */
    public CoinPouchSlot(CoinPouchInventory inventory, int index, int x, int y) {
        super(inventory, Objects.checkIndex(index, CoinPouchInventory.SIZE), x, y);
    }

    @Override
    public boolean method_7680(class_1799 stack) {
        return CoinPouchInventory.isAcceptedCoin(stack);
    }
}
