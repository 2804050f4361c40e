// Stand-in for the game (Yarn: client.color.item.ItemColorProvider), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_326 {
    int getColor(class_1799 stack, int tintIndex);
}
