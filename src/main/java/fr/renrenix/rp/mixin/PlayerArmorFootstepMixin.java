/*
 * Adds an armor footstep on top of each native player step: once playStepSound has finished its
 * own work, the player is handed to ArmorFootstepSounds.afterNativeStep, which decides what, if
 * anything, to play.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.sound.ArmorFootstepSounds;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
abstract class PlayerArmorFootstepMixin {
    @Inject(method = "playStepSound", at = @At("TAIL"))
    private void renrenixRp$appendArmorStep(class_2338 position, class_2680 block, CallbackInfo ci) {
        ArmorFootstepSounds.afterNativeStep((class_1657) (Object) this);
    }
}
