// Stand-in for the game (Yarn: entity.decoration.ArmorStandEntity), written from the mod's callers.
package net.minecraft;

public class class_1531 extends class_1309 {
    public class_1531(class_1299<? extends class_1531> type, class_1937 world) { super(type, world); }

    public class_1531(class_1937 world, double x, double y, double z) {
        this(class_1299.field_6131, world);
        method_5814(x, y, z);
    }

    @Override public class_1306 method_6068() { return class_1306.field_6183; } // getMainArm

    /** Killed as by /kill: removed at once, without the living entity's kill damage. */
    @Override public void method_5768() { method_5650(class_1297.class_5529.field_26998); } // kill
}
