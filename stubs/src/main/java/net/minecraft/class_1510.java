// Stand-in for the game (Yarn: entity.boss.dragon.EnderDragonEntity), written from the mod's callers.
package net.minecraft;

/** The dragon and its body parts; a hit part hurts the dragon. */
public class class_1510 extends class_1308 {
    public final class_1508 field_7017; // head

    public class_1510(class_1299<? extends class_1510> type, class_1937 world) {
        super(type, world);
        this.field_7017 = new class_1508(this, "head", 1.0F, 1.0F);
    }

    public boolean method_6816(class_1508 part, class_1282 source, float amount) { // damagePart
        if (part != field_7017) amount = amount / 4.0F + Math.min(amount, 1.0F);
        return amount >= 0.01F && super.method_5643(source, amount);
    }
}
