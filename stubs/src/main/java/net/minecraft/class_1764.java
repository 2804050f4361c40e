// Stand-in for the game (Yarn: item.CrossbowItem), written from the mod's callers.
package net.minecraft;

/** Charge state lives in the stack NBT: "Charged" and the "ChargedProjectiles" list of item stacks. */
public class class_1764 extends class_1811 {
    public class_1764(class_1792.class_1793 settings) { super(settings); }

    @Override public java.util.function.Predicate<class_1799> method_19268() { return field_18281; } // getProjectiles
    @Override public java.util.function.Predicate<class_1799> method_20310() { return field_18282; } // getHeldProjectiles

    public static boolean method_7781(class_1799 stack) { // isCharged
        class_2487 nbt = stack.method_7969();
        return nbt != null && nbt.method_10577("Charged");
    }

    public static void method_7782(class_1799 stack, boolean charged) { stack.method_7948().method_10556("Charged", charged); } // setCharged

    public static boolean method_7772(class_1799 crossbow, class_1792 projectile) { // hasProjectile
        class_2487 nbt = crossbow.method_7969();
        if (nbt == null) return false;
        class_2499 list = nbt.method_10554("ChargedProjectiles", 10);
        for (int i = 0; i < list.size(); i++) if (class_1799.method_7915(list.method_10602(i)).method_31574(projectile)) return true;
        return false;
    }
}
