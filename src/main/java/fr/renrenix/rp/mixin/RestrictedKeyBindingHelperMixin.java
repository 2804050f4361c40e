/*
 * Cancels Fabric KeyBindingHelper.registerKeyBinding at its head for bindings whose method_1431
 * value RestrictedKeyBindingPolicy.shouldRegister rejects, handing the caller back its own binding
 * unregistered. remap is off because the Fabric API class and method names are not remapped.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.RestrictedKeyBindingPolicy;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KeyBindingHelper.class, remap = false)
public abstract class RestrictedKeyBindingHelperMixin {
    @Inject(
            method = "registerKeyBinding",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void renrenixRp$doNotRegisterSceneControls(
            class_304 keyBinding,
            CallbackInfoReturnable<class_304> callback) {
        // A null binding is left to the original method; setting the return value stops
        // registration while still returning the caller's binding object.
        if (keyBinding != null
                && !RestrictedKeyBindingPolicy.shouldRegister(keyBinding.method_1431())) {
            callback.setReturnValue(keyBinding);
        }
    }
}
