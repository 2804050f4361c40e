/*
 * This adjusts first-person held-item rendering around emotes and bench seats. During the TOAST
 * emote in the field_26664 perspective, the local player's hand whose physical arm is field_6183
 * is redrawn through method_3219 followed by the toast mug. In the same emote, the player's
 * non-left-handed field_4322 item render is suppressed. Outside TOAST, empty arms are hidden when
 * the seat policy or the emote policy asks for it. Priority 1500 orders these injections against
 * other mixins on the same class.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.client.FirstPersonEmoteHandPolicy;
import fr.renrenix.rp.client.FirstPersonSeatHandPolicy;
import fr.renrenix.rp.client.render.EmotePropFeatureRenderer;
import fr.renrenix.rp.emote.RenrenixEmote;
import fr.renrenix.rp.entity.BenchSeatEntity;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_759.class, priority = 1500)
public abstract class HeldItemRendererToastMixin {
    @Shadow
    private void method_3219(class_4587 matrices, class_4597 vertexConsumers, int light,
                             float equipProgress, float swingProgress, class_1306 arm) {
        throw new AssertionError("Mixin shadow");
    }

    @Inject(
            method = "renderFirstPersonItem(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/util/Hand;FLnet/minecraft/item/ItemStack;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void renrenixRp$renderToastInPhysicalRightHand(class_742 player, float tickDelta,
                                                            float pitch, class_1268 hand, float swingProgress,
                                                            class_1799 stack, float equipProgress,
                                                            class_4587 matrices,
                                                            class_4597 vertexConsumers,
                                                            int light, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // Any other player, any other perspective or any emote other than TOAST falls through to
        // vanilla rendering unchanged.
        if (player != client.field_1724
                || client.field_1690.method_31044() != class_5498.field_26664
                || EmoteClientState.active() != RenrenixEmote.TOAST) {
            return;
        }

        // The main hand follows the player's configured main arm; the off hand uses the opposite arm.
        class_1306 configured = player.method_6068();
        // Example: if method_6068 returns field_6183, only the main hand (field_5808) continues
        // past the next check. Otherwise only the off hand does, because its arm is method_5928 of
        // the configured one.
        class_1306 physicalArm = hand == class_1268.field_5808 ? configured : configured.method_5928();
        if (physicalArm != class_1306.field_6183) {
            return;
        }

        // The push is matched by method_22909 in finally, so the matrix stack stays balanced even
        // if drawing throws.
        matrices.method_22903();
        try {
            // The stack passed in is never drawn here; only the arm and then the mug are drawn.
            method_3219(matrices, vertexConsumers, light, equipProgress, swingProgress, class_1306.field_6183);
            // The mug is drawn after the arm, in the same pushed matrix.
            EmotePropFeatureRenderer.renderFirstPersonToastMug(
                    matrices, vertexConsumers, light, swingProgress);
        } finally {
            matrices.method_22909();
        }
        // Cancelling skips vanilla renderFirstPersonItem for this hand, so it is not drawn a
        // second time.
        callback.cancel();
    }

    @Inject(
            method = "renderArmHoldingItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void renrenixRp$hideIntrusiveEmptyArm(class_4587 matrices, class_4597 vertexConsumers,
                                                   int light, float equipProgress, float swingProgress,
                                                   class_1306 arm, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        boolean firstPerson = client.field_1690.method_31044() == class_5498.field_26664;
        // A null field_1724 counts as not seated instead of failing.
        boolean ridingRenrenixSeat = player != null
                && player.method_5854() instanceof BenchSeatEntity;
        boolean hiddenByEmote = FirstPersonEmoteHandPolicy.shouldHideEmptyArm(
                firstPerson, EmoteClientState.active());
        // While TOAST is active, neither hide policy can cancel this method.
        boolean toastNeedsItsPhysicalHand =
                EmoteClientState.active() == RenrenixEmote.TOAST;
        // Outside TOAST, either the seat policy (given the perspective and whether the vehicle is
        // a BenchSeatEntity) or the emote policy is enough to cancel.
        if (!toastNeedsItsPhysicalHand
                && (FirstPersonSeatHandPolicy.shouldHideEmptyArm(firstPerson, ridingRenrenixSeat)
                || hiddenByEmote)) {
            callback.cancel();
        }
    }

    @Inject(
            method = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void renrenixRp$suppressToastHeldItem(class_1309 entity, class_1799 stack,
                                                   class_811 mode, boolean leftHanded,
                                                   class_4587 matrices,
                                                   class_4597 vertexConsumers, int light,
                                                   CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // All four conditions must hold: the entity is the local player, the mode is field_4322,
        // leftHanded is false, and TOAST is active. Other entities and modes render normally.
        if (entity == client.field_1724
                && mode == class_811.field_4322
                && !leftHanded
                && EmoteClientState.active() == RenrenixEmote.TOAST) {
            // During the toast emote the held item in the right hand is not drawn.
            callback.cancel();
        }
    }
}
