/*
 * This hooks the head of the explosion's affectWorld so that method_8352 runs before any of that
 * method's own work. It runs on every call, whatever the particles flag.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1927;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionMixin {
    @Shadow public abstract void method_8352();

    @Inject(method = "affectWorld", at = @At("HEAD"))
    private void renrenix$protectMapFromExplosions(boolean particles, CallbackInfo ci) {
        // Explosions never break blocks: the affected block list is emptied first.
        method_8352();
    }
}
