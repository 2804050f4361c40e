// Stand-in for the game (Yarn: block.TrapdoorBlock), written from the mod's callers.
package net.minecraft;

public class class_2533 extends class_2383 {
    public static final class_2746 field_11631 = class_2741.field_12537; // OPEN
    public static final class_2754<class_2760> field_11625 = class_2741.field_12518; // HALF

    public class_2533(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11177, field_11631, field_11625); }
}
