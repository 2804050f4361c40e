// Stand-in for the game (Yarn: entity.boss.dragon.EnderDragonPart), written from the mod's callers.
package net.minecraft;

public class class_1508 extends class_1297 {
    public final class_1510 field_7007; // owner
    public final String field_7006; // name

    /**
     * This stub ignores width and height, unlike the game, which keeps them as the part's own
     * size.
     */
    public class_1508(class_1510 owner, String name, float width, float height) {
        super(owner.method_5864(), owner.method_37908());
        this.field_7007 = owner;
        this.field_7006 = name;
    }

    @Override public boolean method_5643(class_1282 source, float amount) { return !method_5679(source) && field_7007.method_6816(this, source, amount); }

    @Override protected void method_5693() {}

    @Override protected void method_5749(class_2487 nbt) {}

    @Override protected void method_5652(class_2487 nbt) {}
}
