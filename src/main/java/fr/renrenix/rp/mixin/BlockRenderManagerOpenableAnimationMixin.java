/*
 * Lets AnimatedOpenableClientRenderer hide the static model of a block while it animates. At the
 * head of renderBlock, the call is cancelled whenever shouldSuppress returns true for the position
 * and state, so nothing is drawn for that block through this method.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.AnimatedOpenableClientRenderer;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_776.class)
public abstract class BlockRenderManagerOpenableAnimationMixin {
    @Inject(method = "renderBlock", at = @At("HEAD"), cancellable = true)
    private void renrenix$hideStaticOpenableDuringTransition(
            class_2680 state,
            class_2338 pos,
            class_1920 world,
            class_4587 matrices,
            class_4588 vertexConsumer,
            boolean cull,
            class_5819 random,
            CallbackInfo ci
    ) {
        // The check runs for every block render, so each decision applies to one position and
        // state only.
        if (AnimatedOpenableClientRenderer.shouldSuppress(pos, state)) {
            ci.cancel();
        }
    }
}
