/*
 * Hands each block-state change in class_3218 to DoubleDoorSynchronizer.onBlockStateChanged, with
 * the position and both states.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.utils.DoubleDoorSynchronizer;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldDoubleDoorMixin {
    /**
     * Running at TAIL means the synchronizer sees the change only after the original listener
     * updates have finished.
     */
    @Inject(method = "updateListeners", at = @At("TAIL"))
    private void renrenix$synchronizeDoubleDoor(
            class_2338 pos,
            class_2680 oldState,
            class_2680 newState,
            int flags,
            CallbackInfo ci
    ) {
        DoubleDoorSynchronizer.onBlockStateChanged((class_3218) (Object) this, pos, oldState, newState);
    }
}
