// Stand-in for the game (Yarn: item.RangedWeaponItem), written from the mod's callers.
package net.minecraft;

public abstract class class_1811 extends class_1792 {
    public static final java.util.function.Predicate<class_1799> field_18281 = stack -> stack.method_7909() instanceof class_1744; // BOW_PROJECTILES
    public static final java.util.function.Predicate<class_1799> field_18282 = field_18281.or(stack -> stack.method_31574(class_1802.field_8639)); // CROSSBOW_HELD_PROJECTILES

    public class_1811(class_1792.class_1793 settings) { super(settings); }

    public abstract java.util.function.Predicate<class_1799> method_19268(); // getProjectiles

    public java.util.function.Predicate<class_1799> method_20310() { return method_19268(); } // getHeldProjectiles

    /** The off-hand stack if it matches, else the main-hand stack if it matches, else the empty stack. */
    public static class_1799 method_18815(class_1309 entity, java.util.function.Predicate<class_1799> predicate) { // getHeldProjectile
        if (predicate.test(entity.method_5998(class_1268.field_5810))) return entity.method_5998(class_1268.field_5810);
        if (predicate.test(entity.method_5998(class_1268.field_5808))) return entity.method_5998(class_1268.field_5808);
        return class_1799.field_8037;
    }
}
