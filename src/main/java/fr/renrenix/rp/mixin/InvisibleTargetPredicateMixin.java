/*
 * Makes the test method of class_4051 return false for any observer and target pair that
 * InvisiblePlayerTargeting.rejects flags. Because the veto runs at HEAD, before any of test's own
 * checks, none of those checks can override it.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.InvisiblePlayerTargeting;

import net.minecraft.class_1309;
import net.minecraft.class_4051;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4051.class)
public abstract class InvisibleTargetPredicateMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$hideEvenFromIgnoreVisibilityQueries(
            class_1309 observer,
            class_1309 target,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only a true answer changes the result; otherwise test continues with its normal checks.
        if (InvisiblePlayerTargeting.rejects(observer, target)) {
            cir.setReturnValue(false);
        }
    }
}
