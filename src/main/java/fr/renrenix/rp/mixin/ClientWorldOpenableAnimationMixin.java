/*
 * Forwards client world block-state events to AnimatedOpenableClientRenderer. Every listener
 * update reports the old and new state. Server block updates are bracketed by a before call with
 * the incoming state and an after call. Pending updates that are processed also end with the after
 * call, so both server paths finish the same way.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.AnimatedOpenableClientRenderer;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public abstract class ClientWorldOpenableAnimationMixin {
    @Inject(method = "updateListeners", at = @At("HEAD"))
    private void renrenix$startOpenableAnimation(class_2338 pos, class_2680 oldState, class_2680 newState, int flags, CallbackInfo callbackInfo) {
        // At HEAD, the renderer sees the state pair before vanilla listeners run.
        AnimatedOpenableClientRenderer.onBlockStateChanged((class_638) (Object) this, pos, oldState, newState);
    }

    @Inject(method = "handleBlockUpdate", at = @At("HEAD"))
    private void renrenix$receiveAuthoritativeOpenable(class_2338 pos, class_2680 state, int flags, CallbackInfo callbackInfo) {
        // Runs before the vanilla body handles the incoming state.
        AnimatedOpenableClientRenderer.beforeServerBlockUpdate((class_638) (Object) this, pos, state);
    }

    @Inject(method = "handleBlockUpdate", at = @At("RETURN"))
    private void renrenix$applyAuthoritativeOpenable(class_2338 pos, class_2680 state, int flags, CallbackInfo callbackInfo) {
        // A RETURN injection fires at each return point, so the after hook runs on every normal
        // exit.
        AnimatedOpenableClientRenderer.afterServerBlockUpdate((class_638) (Object) this, pos);
    }

    @Inject(method = "processPendingUpdate", at = @At("RETURN"))
    private void renrenix$applyAcknowledgedOpenable(class_2338 pos, class_2680 state, class_243 playerPosition, CallbackInfo callbackInfo) {
        // This path calls only the after hook; no before call precedes it.
        AnimatedOpenableClientRenderer.afterServerBlockUpdate((class_638) (Object) this, pos);
    }
}
