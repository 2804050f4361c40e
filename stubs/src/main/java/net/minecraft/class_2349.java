// Stand-in for the game (Yarn: block.FenceGateBlock), written from the mod's callers.
package net.minecraft;

public class class_2349 extends class_2383 {
    public static final class_2746 field_11026 = class_2741.field_12537; // OPEN
    public static final class_2746 field_11021 = class_2741.field_12484; // POWERED
    public static final class_2746 field_11024 = class_2741.field_12491; // IN_WALL

    public class_2349(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11177, field_11026, field_11021, field_11024); }
}
