/*
 * After the player model has set its angles, applies the magic casting stance and then the emote
 * pose to the model's parts. With order 20_000 this handler runs after TAIL injectors that have a
 * lower order. Because EmoteClientState.applyPose is called last, its values are the ones left on
 * any part that both calls set.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.client.magic.visual.MagicCastingPose;

import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class PlayerEntityModelEmoteMixin {
    @Inject(
            method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"),
            order = 20_000
    )
    // Appliqué tard pour que les stances de magie et les emotes l'emportent
    // sur les autres couches d'animation des bras.
    private void renrenixRp$applyEmoteAfterAnimationLayers(
            class_1309 entity,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        MagicCastingPose.apply((class_572) (Object) this, entity);
        EmoteClientState.applyPose((class_572) (Object) this, entity);
    }
}
