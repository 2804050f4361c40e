/*
 * Hooks the biped model in three places. After the model data is built, its legs are split through
 * ArticulatedLegModelData. After the angles are set, EmoteClientState applies an emote pose. When
 * state is copied to another biped model, the articulated leg state is copied as well.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ArticulatedLegModelData;
import fr.renrenix.rp.client.EmoteClientState;

import net.minecraft.class_1309;
import net.minecraft.class_5605;
import net.minecraft.class_5609;
import net.minecraft.class_572;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_572.class)
public abstract class BipedEntityModelMixin {
    @Inject(method = "getModelData", at = @At("RETURN"))
    private static void renrenixRp$splitVanillaBipedLegs(class_5605 dilation, float pivotOffsetY, CallbackInfoReturnable<class_5609> cir) {
        ArticulatedLegModelData.splitBipedLegs(cir.getReturnValue(), dilation, pivotOffsetY);
    }

    /**
     * The high order value runs this injector after lower-ordered injectors at the same TAIL
     * point, so the emote pose is applied over any angles they set.
     */
    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"), order = 20000)
    private void renrenixRp$applyTestEmote(
            class_1309 entity,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        // Instances of class_591 skip the pose in this hook.
        if (((Object) this) instanceof class_591) {
            return;
        }
        EmoteClientState.applyPose((class_572<?>) (Object) this, entity);
    }

    /**
     * Keeps the target model's articulated leg state matching this model whenever the rest of the
     * biped state is copied.
     */
    @Inject(method = "copyBipedStateTo", at = @At("TAIL"), order = 20000)
    private void renrenixRp$copyArticulatedKnees(class_572<?> target, CallbackInfo ci) {
        EmoteClientState.copyArticulatedLegState((class_572<?>) (Object) this, target);
    }
}
