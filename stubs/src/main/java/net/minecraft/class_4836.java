// Stand-in for the game (Yarn: entity.mob.PiglinEntity), written from the mod's callers.
package net.minecraft;

public class class_4836 extends class_1588 implements class_3745 {
    public class_4836(class_1299<? extends class_4836> type, class_1937 world) { super(type, world); }

    @Override public void method_7110(boolean charging) {}
}
