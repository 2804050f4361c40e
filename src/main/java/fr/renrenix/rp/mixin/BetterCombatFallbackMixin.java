/*
 * Runs BetterCombatCompatibility's post-load step each time the Better Combat weapon registry
 * finishes loadAttributes.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.bettercombat.BetterCombatCompatibility;

import net.minecraft.class_3300;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies this pack's Better Combat registry policy once Better Combat has
 * loaded its weapon attributes.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.logic.WeaponRegistry", remap = false)
public abstract class BetterCombatFallbackMixin {
    @Inject(method = "loadAttributes", at = @At("RETURN"), require = 1)
    private static void renrenix$applyRegistryPolicy(class_3300 resourceManager, CallbackInfo ci) {
        BetterCombatCompatibility.applyAfterDedicatedProfilesLoaded();
    }
}
