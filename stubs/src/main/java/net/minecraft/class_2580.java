// Stand-in for the game (Yarn: block.entity.BeaconBlockEntity), written from the mod's callers.
package net.minecraft;

public class class_2580 extends class_2586 {
    public class_2580(class_2338 pos, class_2680 state) { super(null, pos, state); }

    /** The beacon's per-tick update (beam, effects): nothing is simulated. */
    public static void method_16896(class_1937 world, class_2338 pos, class_2680 state, class_2580 blockEntity) {} // tick
}
