// Stand-in for the game (Yarn: entity.ExperienceOrbEntity), written from the mod's callers.
package net.minecraft;

/** An experience orb worth some points. */
public class class_1303 extends class_1297 {
    private int amount;

    public class_1303(class_1299<? extends class_1303> type, class_1937 world) { super(type, world); }

    public class_1303(class_1937 world, double x, double y, double z, int amount) {
        this(class_1299.field_6044, world);
        method_5814(x, y, z);
        this.amount = amount;
    }

    /** Drops orbs worth the amount at the position (one orb here). */
    public static void method_31493(class_3218 world, class_243 pos, int amount) { // spawn
        if (amount > 0) world.method_8649(new class_1303(world, pos.field_1352, pos.field_1351, pos.field_1350, amount));
    }

    public int method_5919() { return amount; } // getExperienceAmount

    @Override protected void method_5693() {}

    @Override protected void method_5652(class_2487 nbt) { nbt.method_10575("Value", (short) amount); }

    @Override protected void method_5749(class_2487 nbt) { amount = nbt.method_10568("Value"); }
}
