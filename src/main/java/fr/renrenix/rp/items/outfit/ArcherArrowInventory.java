/*
 * Reports whether any slot of an inventory holds an item of the arrow item class or a subclass.
 * The public method adapts the inventory into a size and a per-slot test for the package-private
 * loop, which stops at the first match.
 */
package fr.renrenix.rp.items.outfit;

import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.class_1263;
import net.minecraft.class_1744;
import net.minecraft.class_1799;

/** Détecte une flèche vanilla dans un inventaire. */
public final class ArcherArrowInventory {
    private ArcherArrowInventory() { }

    public static boolean containsArrow(class_1263 inventory) {
        Objects.requireNonNull(inventory, "inventory");
        return containsArrow(inventory.method_5439(), slot -> {
            class_1799 stack = inventory.method_5438(slot);
            return !stack.method_7960() && stack.method_7909() instanceof class_1744;
        });
    }

    static boolean containsArrow(int size, IntPredicate containsArrowAt) {
        Objects.requireNonNull(containsArrowAt, "arrowAtSlot");
        // A negative size is treated as zero, so the loop never runs and the result is false.
        for (int slot = 0; slot < Math.max(0, size); slot++) {
            if (containsArrowAt.test(slot)) return true;
        }
        return false;
    }
}
