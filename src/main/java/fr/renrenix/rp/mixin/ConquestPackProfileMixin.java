/*
 * Makes a pack profile report itself as always enabled when ConquestPackPolicy.required accepts
 * its method_14463 value together with whether its method_14460 source is class_3281.field_14224.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ConquestPackPolicy;

import net.minecraft.class_3281;
import net.minecraft.class_3288;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3288.class)
public abstract class ConquestPackProfileMixin {
    @Shadow
    public abstract String method_14463();

    @Shadow
    public abstract class_3281 method_14460();

    @Inject(method = "isAlwaysEnabled", at = @At("HEAD"), cancellable = true)
    private void renrenix$enableConquestNativePacks(CallbackInfoReturnable<Boolean> cir) {
        // When required is false, no value is set and the original isAlwaysEnabled logic runs;
        // setting one at HEAD skips it.
        if (ConquestPackPolicy.required(method_14463(), method_14460() == class_3281.field_14224)) {
            cir.setReturnValue(true);
        }
    }
}
