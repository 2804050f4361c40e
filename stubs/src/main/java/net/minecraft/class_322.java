// Stand-in for the game (Yarn: client.color.block.BlockColorProvider), written from the mod's callers.
package net.minecraft;

@FunctionalInterface
public interface class_322 {
    int getColor(class_2680 state, class_1920 world, class_2338 pos, int tintIndex);
}
