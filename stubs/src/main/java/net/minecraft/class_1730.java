// Stand-in for the game (Yarn: inventory.EnderChestInventory), written from the mod's callers.
package net.minecraft;

public class class_1730 extends class_1277 {
    public class_1730() { super(27); }
}
