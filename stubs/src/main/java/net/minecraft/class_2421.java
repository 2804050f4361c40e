// Stand-in for the game (Yarn: block.NetherWartBlock), written from the mod's callers.
package net.minecraft;

public class class_2421 extends class_2261 {
    public static final class_2758 field_11306 = class_2741.field_12497; // AGE

    public class_2421(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11306); }
}
