/*
 * Forces getXpToDrop on every class_1308 to return 0 at HEAD, so the original amount is never
 * computed for these entities.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class MobEntityXpMixin {
    @Inject(method = "getXpToDrop", at = @At("HEAD"), cancellable = true)
    private void renrenix$noMobExperience(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(0);
    }
}
