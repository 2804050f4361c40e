package fr.renrenix.rp.data;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2315;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2357;

/**
 * Dispensers have no player, so the flint and steel mixin never sees them: this wraps the vanilla
 * dispenser behaviours of flint and steel and fire charges with the same placement policy. A
 * refused dispense leaves the stack in the dispenser untouched. Buckets need no wrapper: their
 * dispenser behaviour goes through placeFluid, which the bucket mixin already refuses.
 */
public final class HazardousPlacementDispenserBehaviors {
    private HazardousPlacementDispenserBehaviors() {
    }

    public static void register() {
        guard(class_1802.field_8884);
        guard(class_1802.field_8814);
    }

    private static void guard(class_1792 item) {
        class_2357 vanilla = class_2315.field_10919.get(item);
        if (vanilla == null) return;
        class_2315.method_10009(item, (pointer, stack) -> {
            class_2350 facing = pointer.method_10120().method_11654(class_2315.field_10918);
            class_2338 target = pointer.method_10122().method_10093(facing);
            // A fire charge leaves as a fireball that sets fire where it hits: only one shot straight
            // down lights the checked block, any other flies past it.
            return (item != class_1802.field_8814 || facing == class_2350.field_11033)
                    && HazardousPlacementPolicy.canIgnite(pointer.method_10207(), target)
                    ? vanilla.method_10135(pointer, stack)
                    : stack;
        });
    }
}
