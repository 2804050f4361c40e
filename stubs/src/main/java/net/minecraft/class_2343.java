// Stand-in for the game (Yarn: block.BlockEntityProvider), written from the mod's callers.
package net.minecraft;

/** A block that has a block entity at each of its positions. */
public interface class_2343 {
    class_2586 method_10123(class_2338 pos, class_2680 state); // createBlockEntity
}
