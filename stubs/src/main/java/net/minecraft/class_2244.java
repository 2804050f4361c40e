// Stand-in for the game (Yarn: block.BedBlock), written from the mod's callers.
package net.minecraft;

public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = class_2741.field_12483; // PART
    public static final class_2746 field_9968 = class_2741.field_12528; // OCCUPIED

    public class_2244(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_9967, class_2742.field_12560).method_11657(field_9968, false));
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11177, field_9967, field_9968); }
}
