// Stand-in for the game (Yarn: block.DoorBlock), written from the mod's callers.
package net.minecraft;

public class class_2323 extends class_2248 {
    public static final class_2753 field_10938 = class_2383.field_11177; // FACING
    public static final class_2746 field_10945 = class_2741.field_12537; // OPEN
    public static final class_2754<class_2750> field_10941 = class_2741.field_12520; // HINGE
    public static final class_2746 field_10940 = class_2741.field_12484; // POWERED
    public static final class_2754<class_2756> field_10946 = class_2741.field_12533; // HALF

    public class_2323(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10946, field_10938, field_10945, field_10941, field_10940);
    }
}
