/*
 * Keeps class_1308 mobs from pursuing or striking entities that InvisiblePlayerTargeting.hidden
 * reports. It acts at three points: when a target is assigned, at the start of each AI tick, and
 * when an attack is attempted.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.InvisiblePlayerTargeting;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class InvisibleMobTargetMixin {
    /**
     * Turning the argument into null means a hidden target is never stored, whatever code asked
     * for it. Any other target, including null, passes through unchanged.
     */
    @ModifyVariable(method = "setTarget", at = @At("HEAD"), argsOnly = true)
    private class_1309 renrenixRp$excludeInvisibleTarget(class_1309 target) {
        return InvisiblePlayerTargeting.hidden(target) ? null : target;
    }

    /**
     * Runs before each AI tick, so a target that becomes hidden after it was set is still dropped
     * by forgetHiddenTarget.
     */
    @Inject(method = "tickNewAi", at = @At("HEAD"))
    private void renrenixRp$forgetInvisiblePursuit(CallbackInfo ci) {
        InvisiblePlayerTargeting.forgetHiddenTarget((class_1308) (Object) this);
    }

    /**
     * Returning false at HEAD reports the attack as failed and skips all of the vanilla attack
     * logic against a hidden target.
     */
    @Inject(method = "tryAttack", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$doNotStrikeHiddenPlayer(class_1297 target, CallbackInfoReturnable<Boolean> cir) {
        if (InvisiblePlayerTargeting.hidden(target)) {
            cir.setReturnValue(false);
        }
    }
}
