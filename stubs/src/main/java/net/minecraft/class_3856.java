// Stand-in for the game (Yarn: entity.FlyingItemEntity), written from the mod's callers.
package net.minecraft;

public interface class_3856 {
    class_1799 method_7495(); // getStack
}
