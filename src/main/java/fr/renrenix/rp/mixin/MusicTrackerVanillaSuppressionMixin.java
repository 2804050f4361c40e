/*
 * Keeps the music tracker from playing any track that VanillaMusicSuppressionPolicy blocks;
 * allowed tracks go through the original play unchanged.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.sound.VanillaMusicSuppressionPolicy;

import net.minecraft.class_1142;
import net.minecraft.class_5195;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1142.class)
public abstract class MusicTrackerVanillaSuppressionMixin {
    @Shadow private int field_5572;

    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$suppressVanillaMusic(class_5195 music, CallbackInfo ci) {
        if (!VanillaMusicSuppressionPolicy.blocks(music)) return;

        // Push the next vanilla song back indefinitely instead of playing it.
        field_5572 = Integer.MAX_VALUE;
        // Cancelling at HEAD means the original play body never runs for a blocked track.
        ci.cancel();
    }
}
