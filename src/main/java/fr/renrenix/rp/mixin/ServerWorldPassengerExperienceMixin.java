/*
 * Wraps each passenger tick in class_3218 so that MobExperienceContext knows what kind of action
 * is running. A class_1657 passenger runs inside duringPlayerAction, but only while
 * suppressesOrbs() is true. Any other class_1309 passenger runs between enterMobAction and
 * leaveMobAction, and every other passenger ticks unchanged.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.data.MobExperienceContext;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_3218.class)
public abstract class ServerWorldPassengerExperienceMixin {
    @WrapMethod(method = "tickPassenger")
    private void renrenix$scopePassenger(
            class_1297 vehicle,
            class_1297 passenger,
            Operation<Void> original
    ) {
        // class_1657 is tested first. A player whose suppressesOrbs() is false falls through to
        // the next test, which is why that test excludes class_1657 again and sends such players
        // to the plain call.
        if (passenger instanceof class_1657 && MobExperienceContext.suppressesOrbs()) {
            MobExperienceContext.duringPlayerAction(() -> {
                original.call(vehicle, passenger);
                return null;
            });
        } else if (passenger instanceof class_1309 && !(passenger instanceof class_1657)) {
            // enterMobAction returns the prior state, and the finally block passes it back. This
            // restores the earlier scope even if the tick throws, and keeps nested scopes
            // balanced.
            int previous = MobExperienceContext.enterMobAction();
            try {
                original.call(vehicle, passenger);
            } finally {
                MobExperienceContext.leaveMobAction(previous);
            }
        } else {
            original.call(vehicle, passenger);
        }
    }
}
