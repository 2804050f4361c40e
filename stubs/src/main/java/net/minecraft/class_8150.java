// Stand-in for the game (Yarn: entity.decoration.InteractionEntity), written from the mod's callers.
package net.minecraft;

/** An invisible box that players can hit or use (records nothing here). */
public class class_8150 extends class_1297 {
    public class_8150(class_1299<?> type, class_1937 world) { super(type, world); field_5960 = true; }

    @Override protected void method_5693() {}

    @Override protected void method_5749(class_2487 nbt) {}

    @Override protected void method_5652(class_2487 nbt) {}

    @Override public boolean method_5863() { return true; } // canHit
}
