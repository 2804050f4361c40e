/*
 * Forwards each block-state change in class_3218 to DoorInteractionGuard.changed, passing the
 * position and the states before and after the change.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.interaction.DoorInteractionGuard;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldDoorInteractionMixin {
    /**
     * Injected at TAIL of updateListeners, so the guard hears of a change only after the listeners
     * have been updated.
     */
    @Inject(method = "updateListeners", at = @At("TAIL"))
    private void renrenix$rememberCommittedDoorMotion(
            class_2338 pos,
            class_2680 before,
            class_2680 after,
            int flags,
            CallbackInfo ci
    ) {
        // The double cast through Object is needed because the mixin class is not a subtype of
        // class_3218 at compile time; at runtime this is the world.
        DoorInteractionGuard.changed((class_3218) (Object) this, pos, before, after);
    }
}
