/*
 * Checks that the coin pouch refuses other items and that an insert tops up an existing coin stack
 * before it uses an empty slot.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.items.ModItems;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoinPouchInventoryTest {
    @Test
    void acceptsOnlyCoinsAndTopsUpStacksBeforeEmptySlots() {
        CoinPouchInventory pouch = new CoinPouchInventory();
        // The three items of field_8397 come back with their count of 3, so the pouch took none of
        // them.
        assertEquals(3, pouch.method_5491(new class_1799(class_1802.field_8397, 3)).method_7947());
        assertTrue(pouch.method_5491(new class_1799(ModItems.PIECE_OR_ASTRAKANIEN, 10)).method_7960());
        assertTrue(pouch.method_5491(new class_1799(ModItems.PIECE_OR_ASTRAKANIEN, 5)).method_7960());
        // Both coin inserts leave nothing behind, slot 0 counts 10 + 5 = 15 and slot 1 stays
        // empty, so the five coins joined the first stack.
        assertEquals(15, pouch.method_5438(0).method_7947());
        assertTrue(pouch.method_5438(1).method_7960());
    }
}
