// Stand-in for the game (Yarn: entity.LightningEntity), written from the mod's callers.
package net.minecraft;

/** A lightning bolt; a cosmetic one harms nothing. It goes away after a few ticks. */
public class class_1538 extends class_1297 {
    private boolean field_7184; // cosmetic

    public class_1538(class_1299<? extends class_1538> type, class_1937 world) { super(type, world); }

    public void method_29498(boolean cosmetic) { this.field_7184 = cosmetic; } // setCosmetic

    @Override
    public void method_5773() { // tick
        super.method_5773();
        if (field_6012 >= 10) method_31472();
    }

    @Override protected void method_5693() {}

    @Override protected void method_5749(class_2487 nbt) {}

    @Override protected void method_5652(class_2487 nbt) {}
}
