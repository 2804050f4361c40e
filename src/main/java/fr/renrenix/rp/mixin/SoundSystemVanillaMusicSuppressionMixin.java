/*
 * Keeps out sounds that VanillaMusicSuppressionPolicy.blocksInWorld rejects, in two ways. New play
 * calls are cancelled at their head. On the first tick after a world appears, every sound already
 * present in field_18950 that the policy blocks is passed to method_19753. A world counts as
 * present when the client's field_1687 is non-null, and renrenixRp$wasInWorld carries the previous
 * tick's answer so the sweep runs once per entry.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.sound.VanillaMusicSuppressionPolicy;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_310;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1140.class)
public abstract class SoundSystemVanillaMusicSuppressionMixin {
    @Shadow @Final private Map<class_1113, class_4235.class_4236> field_18950;

    /**
     * Starts false, so if a world is already loaded on the first tick, the sweep still runs once.
     */
    @Unique
    private boolean renrenixRp$wasInWorld;

    @Shadow
    public abstract void method_19753(class_1113 sound);

    @Inject(
            method = "play(Lnet/minecraft/client/sound/SoundInstance;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void renrenixRp$blockBackgroundMusic(class_1113 sound, CallbackInfo ci) {
        // The current in-world flag is passed in, so the policy decides for both states.
        // Cancelling at HEAD skips the whole play body.
        if (VanillaMusicSuppressionPolicy.blocksInWorld(
                class_310.method_1551().field_1687 != null,
                sound
        )) {
            ci.cancel();
        }
    }

    @Inject(method = "tick(Z)V", at = @At("HEAD"))
    private void renrenixRp$stopCarriedBackgroundMusic(boolean paused, CallbackInfo ci) {
        boolean inWorld = class_310.method_1551().field_1687 != null;
        if (inWorld && !renrenixRp$wasInWorld) {
            // Iterating over a copy of the keys keeps the loop unaffected by any change made to
            // field_18950 while sounds are handed to method_19753.
            for (class_1113 sound : List.copyOf(field_18950.keySet())) {
                // true is passed because this branch runs only when a world is present.
                if (VanillaMusicSuppressionPolicy.blocksInWorld(true, sound)) {
                    method_19753(sound);
                }
            }
        }
        // Updated on every tick, including ticks outside a world, so leaving a world and entering
        // again triggers another sweep.
        renrenixRp$wasInWorld = inWorld;
    }
}
