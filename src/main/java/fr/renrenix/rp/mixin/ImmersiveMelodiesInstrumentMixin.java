/*
 * Keeps Immersive Melodies instrument items from running their inventory tick for holders that
 * ImmersiveMelodiesEntityPolicy.stopNonPlayer rejects, on both server and client. Each hook runs
 * at the head of a tick method and passes the policy two things: whether the holder is a
 * class_1657, and the stack's method_7969 data. When the policy returns true, the hook cancels the
 * whole tick. @Pseudo with a string target and remap = false lets the mixin name the mod's class
 * without a compile-time reference. require = 1 makes a missing tick method an error instead of a
 * silent skip.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.melodies.ImmersiveMelodiesEntityPolicy;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "immersive_melodies.item.InstrumentItem", remap = false)
public abstract class ImmersiveMelodiesInstrumentMixin {
    @Inject(
            method = "inventoryServerTick",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void renrenix$preventMobAutoplay(
            class_1799 stack,
            class_3218 world,
            class_1297 entity,
            CallbackInfo callback
    ) {
        // Cancelling at HEAD skips all of the original server tick for this stack, not just part
        // of it.
        if (ImmersiveMelodiesEntityPolicy.stopNonPlayer(
                entity instanceof class_1657,
                stack.method_7969()
        )) {
            callback.cancel();
        }
    }

    @Inject(
            method = "inventoryClientTick",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void renrenix$preventMobMelodyAndPose(
            class_1799 stack,
            class_1937 world,
            class_1297 entity,
            CallbackInfo callback
    ) {
        // This is the same test as the server hook, so a holder that is stopped in the server tick
        // is also stopped in the client tick.
        if (ImmersiveMelodiesEntityPolicy.stopNonPlayer(
                entity instanceof class_1657,
                stack.method_7969()
        )) {
            callback.cancel();
        }
    }
}
