/*
 * Zeroes three float getters that another mod adds to the client player class whenever
 * EmoteClientState says an emote owns that player's rendered pose; otherwise each getter runs
 * unchanged. All three injections follow the same head-cancel pattern.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.EmoteClientState;

import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Animation Overhaul ajoute ces méthodes directement sur
 * AbstractClientPlayerEntity ; elles sont neutralisées tant qu'une émote
 * possède la pose rendue.
 */
@Mixin(class_742.class)
public abstract class AnimationOverhaulLeanMixin {
    /**
     * require = 0 lets loading continue when the getter does not exist, and remap = false keeps
     * the name as written because it is not a game method.
     */
    @Inject(method = "getLeanAmount()F", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @Dynamic("Method is contributed by Animation Overhaul 1.3.1")
    private void renrenixRp$neutraliseLeanAmount(CallbackInfoReturnable<Float> cir) {
        // Setting a return value at HEAD cancels the original body, so the getter yields 0.0F
        // without running its own logic.
        if (EmoteClientState.ownsRenderedPose((class_742) (Object) this)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "getLeanMultiplier()F", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @Dynamic("Method is contributed by Animation Overhaul 1.3.1")
    private void renrenixRp$neutraliseLeanMultiplier(CallbackInfoReturnable<Float> cir) {
        if (EmoteClientState.ownsRenderedPose((class_742) (Object) this)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "getSquash()F", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @Dynamic("Method is contributed by Animation Overhaul 1.3.1")
    private void renrenixRp$neutraliseSquash(CallbackInfoReturnable<Float> cir) {
        if (EmoteClientState.ownsRenderedPose((class_742) (Object) this)) {
            cir.setReturnValue(0.0F);
        }
    }
}
