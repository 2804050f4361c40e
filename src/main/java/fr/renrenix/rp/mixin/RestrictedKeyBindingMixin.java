/*
 * Forces class_304.isPressed to return false whenever
 * RestrictedKeyBindingPolicy.blocksPressedState blocks the binding, identified by method_1431,
 * under the current FirstPersonModeLock restriction; otherwise the original method answers.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.FirstPersonModeLock;
import fr.renrenix.rp.client.RestrictedKeyBindingPolicy;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_304.class)
public abstract class RestrictedKeyBindingMixin {
    @Inject(method = "isPressed", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$blockRestrictedControls(CallbackInfoReturnable<Boolean> callback) {
        class_304 keyBinding = (class_304) (Object) this;
        // The restriction flag is read again on every isPressed call, so blocking follows the lock
        // as soon as it changes.
        if (RestrictedKeyBindingPolicy.blocksPressedState(
                keyBinding.method_1431(),
                FirstPersonModeLock.restrictionActive())) {
            callback.setReturnValue(false);
        }
    }
}
