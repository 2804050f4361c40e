/*
 * Client-only head injection on class_702.addParticle. It cancels particle creation when
 * field_1761 reports game mode class_1934.field_9215 and the type from method_10295 equals either
 * of two class_2398 constants.
 */
package fr.renrenix.rp.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1934;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides status effect particles while the local player is in survival mode.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class StatusEffectParticleMixin {
    @Inject(
            method = "addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void renrenix$hideSurvivalStatusParticles(
            class_2394 parameters,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            CallbackInfoReturnable<class_703> cir
    ) {
        class_310 client = class_310.method_1551();
        // A null field_1761, or any other game mode, returns early and leaves the particle
        // untouched.
        if (client.field_1761 == null || client.field_1761.method_2920() != class_1934.field_9215) {
            return;
        }

        // The type is compared by reference against the two constants, so any other particle type
        // is created normally even in that game mode.
        if (parameters.method_10295() == class_2398.field_11226
                || parameters.method_10295() == class_2398.field_11225) {
            // Setting a return value on the cancellable CallbackInfoReturnable ends the method
            // there. Callers of addParticle then receive null instead of a particle.
            cir.setReturnValue(null);
        }
    }
}
