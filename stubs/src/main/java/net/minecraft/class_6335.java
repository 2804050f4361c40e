// Stand-in for the game (Yarn: entity.MarkerEntity), written from the mod's callers.
package net.minecraft;

/** An invisible entity that only holds data. */
public class class_6335 extends class_1297 {
    private class_2487 data = new class_2487();

    public class_6335(class_1299<?> type, class_1937 world) { super(type, world); field_5960 = true; }

    @Override protected void method_5693() {}

    @Override protected void method_5749(class_2487 nbt) { data = nbt.method_10562("data"); }

    @Override protected void method_5652(class_2487 nbt) { nbt.method_10566("data", data.method_10553()); }
}
