// Stand-in for the game (Yarn: block.AnvilBlock), written from the mod's callers.
package net.minecraft;

public class class_2199 extends class_2346 {
    public static final class_2753 field_9883 = class_2383.field_11177; // FACING

    public class_2199(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_9883, class_2350.field_11043));
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_9883); }

    /** The anvil's repair screen (plain: none; the screen handlers belong to another part). */
    @Override public class_3908 method_17454(class_2680 state, class_1937 world, class_2338 pos) { return null; } // createScreenHandlerFactory
}
