/*
 * Extends the player model data as soon as getTexturedModelData builds it. The returned data and
 * the same dilation go to ArticulatedLegModelData.splitPlayerLegsAndPants, whatever the slim flag
 * is, and the returned value itself is never replaced.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ArticulatedLegModelData;

import net.minecraft.class_5605;
import net.minecraft.class_5609;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_591.class)
public abstract class PlayerEntityModelGeometryMixin {
    @Inject(method = "getTexturedModelData", at = @At("RETURN"))
    private static void renrenixRp$splitPlayerLegs(
            class_5605 dilation,
            boolean slim,
            CallbackInfoReturnable<class_5609> cir
    ) {
        ArticulatedLegModelData.splitPlayerLegsAndPants(cir.getReturnValue(), dilation);
    }
}
