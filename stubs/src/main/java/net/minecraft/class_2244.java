// Stand-in for the game (Yarn: block.BedBlock), written from the mod's callers.
package net.minecraft;

public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = class_2741.field_12483; // PART
    public static final class_2746 field_9968 = class_2741.field_12528; // OCCUPIED

    public class_2244(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_9967, class_2742.field_12557).method_11657(field_9968, false));
    }

    /** The foot half facing the way the player looks, if the spot ahead can take the head. */
    @Override
    public class_2680 method_9605(class_1750 context) { // getPlacementState
        class_2350 facing = context.method_8042();
        if (!context.method_8045().method_8320(context.method_8037().method_10093(facing)).method_26166(context)) return null;
        return method_9564().method_11657(field_11177, facing);
    }

    /** Sets the head half ahead of the foot. */
    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) { // onPlaced
        if (!world.field_9236) world.method_8652(pos.method_10093(state.method_11654(field_11177)), state.method_11657(field_9967, class_2742.field_12560), 3);
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11177, field_9967, field_9968); }
}
