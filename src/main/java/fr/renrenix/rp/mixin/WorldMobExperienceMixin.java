/*
 * @WrapMethod replaces each class_1937.tickEntity call with this body, and original.call runs the
 * original with the same tick consumer and entity. Only living entities that are not class_1657
 * are put into a MobExperienceContext scope.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.data.MobExperienceContext;

import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs server-side ticks of non-player living entities inside a mob action scope.
 */
@Mixin(class_1937.class)
public abstract class WorldMobExperienceMixin {
    @WrapMethod(method = "tickEntity")
    private <T extends class_1297> void renrenix$scopeMobTick(
            Consumer<T> tick,
            T entity,
            Operation<Void> original
    ) {
        // When field_9236 of the entity's world is true, the tick takes the plain path, so only
        // ticks where that flag is false are scoped.
        if (entity instanceof class_1309
                && !(entity instanceof class_1657)
                && !entity.method_37908().field_9236) {
            // The value from enterMobAction goes back to leaveMobAction in finally. This restores
            // the prior scope even if the tick throws, and keeps nested scopes balanced.
            int previous = MobExperienceContext.enterMobAction();
            try {
                original.call(tick, entity);
            } finally {
                MobExperienceContext.leaveMobAction(previous);
            }
        } else {
            original.call(tick, entity);
        }
    }
}
