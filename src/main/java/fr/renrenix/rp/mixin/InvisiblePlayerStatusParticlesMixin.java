/*
 * Hides the status-effect particles of invisible players by wrapping the addParticle call inside
 * tickStatusEffects of class_1309. All other entities go through the original call.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2394;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1309.class)
public abstract class InvisiblePlayerStatusParticlesMixin {
    /**
     * Skips the status-effect particles of invisible players; every other
     * entity keeps spawning them as usual.
     */
    @WrapOperation(
            method = "tickStatusEffects",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/World;addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)V"
            ),
            require = 1
    )
    private void renrenix$concealStatusSwirls(
            class_1937 world,
            class_2394 particle,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz,
            Operation<Void> original
    ) {
        class_1309 actor = (class_1309) (Object) this;
        // Both conditions must hold to drop a particle: an invisible entity that is not a
        // class_1657, or a class_1657 for which method_5767 is false, still reaches original.call.
        if (actor instanceof class_1657 && actor.method_5767()) {
            return;
        }
        // Every argument is forwarded unchanged through original.call, so other wrappers of the
        // same call still run. require = 1 makes the mixin fail to apply if this addParticle call
        // is not found in tickStatusEffects.
        original.call(world, particle, x, y, z, vx, vy, vz);
    }
}
