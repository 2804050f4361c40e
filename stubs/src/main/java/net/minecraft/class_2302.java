// Stand-in for the game (Yarn: block.CropBlock), written from the mod's callers.
package net.minecraft;

public class class_2302 extends class_2261 implements class_2256 {
    public static final class_2758 field_10835 = class_2741.field_12550; // AGE

    public class_2302(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_10835); }

    public int method_9827() { return 7; } // getMaxAge

    public boolean method_9825(class_2680 state) { return state.method_11654(field_10835) >= method_9827(); } // isMature

    @Override public boolean method_9651(class_4538 world, class_2338 pos, class_2680 state, boolean isClient) { return !method_9825(state); }

    @Override public boolean method_9650(class_1937 world, class_5819 random, class_2338 pos, class_2680 state) { return true; }

    @Override public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        // The age goes up by a fixed 2, whereas the game adds a random 2 to 5.
        world.method_8652(pos, state.method_11657(field_10835, Math.min(method_9827(), state.method_11654(field_10835) + 2)), 2);
    }
}
