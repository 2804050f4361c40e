/*
 * Before a class_3218 world ticks an entity, MagicRuntime may claim it if it is a class_1676
 * projectile, and a claimed projectile skips that tick entirely.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.magic.MagicRuntime;

import net.minecraft.class_1297;
import net.minecraft.class_1676;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldMagicBarrierProjectileMixin {
    @Inject(
            method = "tickEntity",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void renrenixRp$interceptHostileProjectile(class_1297 entity, CallbackInfo ci) {
        // Entities that are not projectiles, and projectiles for which interceptVanillaProjectile
        // returns false, tick normally. Cancelling at HEAD skips the whole tickEntity body for
        // this tick only, so the check runs again on every tick.
        if (entity instanceof class_1676 projectile && MagicRuntime.interceptVanillaProjectile(projectile)) {
            ci.cancel();
        }
    }
}
