/*
 * The static experience orb spawn is cancelled at its head whenever
 * MobExperienceContext.suppressesOrbs() is true, so no orb is created for any amount or position.
 * When it is false, spawning proceeds exactly as vanilla.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.MobExperienceContext;

import net.minecraft.class_1303;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1303.class)
public abstract class ExperienceOrbMobSourceMixin {
    @Inject(method = "spawn", at = @At("HEAD"), cancellable = true)
    private static void renrenix$noOrbFromMob(class_3218 world, class_243 position,
                                               int amount, CallbackInfo ci) {
        // While the mob experience context suppresses orbs, no vanilla XP orb is spawned.
        if (MobExperienceContext.suppressesOrbs()) {
            ci.cancel();
        }
    }
}
