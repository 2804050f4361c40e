// Stand-in for the game (Yarn: inventory.CraftingResultInventory), written from the mod's callers.
package net.minecraft;

public class class_1731 extends class_1277 {
    public class_1731() { super(1); }
}
