// Stand-in for the game (Yarn: util.math.BlockPointer), written from the mod's callers.
package net.minecraft;

/** A dispenser's block, as its behaviours see it. */
public interface class_2342 {
    class_2338 method_10122(); // getPos

    class_2680 method_10120(); // getBlockState

    class_2586 method_10121(); // getBlockEntity

    class_3218 method_10207(); // getWorld
}
