// Stand-in for the game (Yarn: inventory.InventoryChangedListener), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_1265 {
    void method_5453(class_1263 sender); // onInventoryChanged
}
