/*
 * Routes block mining through MiningPredictionClient whenever its survival check passes. In
 * attackBlock, the sequenced send is wrapped. Outside survival it runs as is; in survival, defer
 * decides whether a start packet goes out now. updateBlockBreakingProgress is halted while
 * allowProgress refuses. breakBlock always calls finishPrediction and returns false in survival,
 * so the local break body never runs. cancelBlockBreaking notifies cancelled in every mode.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import fr.renrenix.rp.client.mining.MiningPredictionClient;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2846;
import net.minecraft.class_310;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_7204;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class ClientPlayerInteractionManagerMiningPredictionMixin {
    @Shadow @Final private class_310 field_3712;

    @WrapOperation(
        method = "attackBlock",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/network/ClientPlayerInteractionManager;sendSequencedPacket(Lnet/minecraft/client/world/ClientWorld;Lnet/minecraft/client/network/SequencedPacketCreator;)V"
        )
    )
    private void renrenix$deferOnlyPrediction(
        class_636 self,
        class_638 world,
        class_7204 creator,
        Operation<Void> original,
        @Local(argsOnly = true) class_2338 pos,
        @Local(argsOnly = true) class_2350 direction
    ) {
        if (!MiningPredictionClient.survival(field_3712)) {
            // Outside survival, the original creator is sent unchanged.
            original.call(self, world, creator);
        } else if (MiningPredictionClient.defer(field_3712, pos, direction, creator)) {
            // Sends a fresh class_2846 with action field_12968 for the same pos and direction,
            // using the sequence number the send supplies, in place of the original creator.
            original.call(self, world, (class_7204) sequence -> new class_2846(
                class_2846.class_2847.field_12968, pos, direction, sequence
            ));
        }
    }

    @Inject(method = "updateBlockBreakingProgress", at = @At("HEAD"), cancellable = true)
    private void renrenix$requireFreshPermission(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (MiningPredictionClient.survival(field_3712) && !MiningPredictionClient.allowProgress(field_3712, pos)) {
            // Returns false and skips vanilla progress for this call.
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "breakBlock", at = @At("HEAD"), cancellable = true)
    private void renrenix$awaitAuthoritativeBlock(class_2338 pos, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (MiningPredictionClient.survival(field_3712)) {
            // Runs before the forced false, so prediction state is settled even though no local
            // break happens.
            MiningPredictionClient.finishPrediction(field_3712, pos);
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "cancelBlockBreaking", at = @At("HEAD"))
    private void renrenix$cancelPendingStart(CallbackInfo callbackInfo) {
        // Injected at HEAD with no survival check, so every cancellation is reported.
        MiningPredictionClient.cancelled(field_3712);
    }
}
