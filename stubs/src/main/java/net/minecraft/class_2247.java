// Stand-in for the game (Yarn: command.argument.BlockStateArgument), written from the mod's callers.
package net.minecraft;

/** A block state typed in a command (a block's default state here), which it sets in a world. */
public class class_2247 {
    private final class_2680 field_10632; // state

    public class_2247(class_2680 state) { this.field_10632 = state; }

    public class_2680 method_9494() { return field_10632; } // getBlockState

    /** Sets the state at pos; false when the world refuses (the same state is already there). */
    public boolean method_9495(class_3218 world, class_2338 pos, int flags) { // setBlockState
        if (world.method_8320(pos).equals(field_10632)) return false;
        return world.method_8652(pos, field_10632, flags);
    }
}
