// Stand-in for the game (Yarn: screen.ScreenHandlerFactory), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_1270 {
    class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player);
}
