package fr.renrenix.rp.mixin;

import fr.renrenix.rp.interaction.DoorInteractionGuard;

import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepte les interactions avec une entité avant les callbacks habituels.
 */
@Mixin(value = class_3244.class, priority = 2000)
public abstract class ServerEntityDoorInteractionMixin {

    @Shadow
    public class_3222 field_14140;

    /** @param packet Interaction distante demandée ; le traitement original n'est pas appelé si refusée. */
    @Inject(method = "onPlayerInteractEntity", at = @At("HEAD"), cancellable = true)
    private void renrenix$guardDoorBeforeEntityCallbacks(class_2824 packet, CallbackInfo ci) {
        // Skipped when the player has no server or method_18854 is false; the packet then goes on
        // unchecked. A refusal cancels at HEAD, before any vanilla processing.
        if (field_14140.method_5682() != null && field_14140.method_5682().method_18854()
                && !DoorInteractionGuard.allowEntityPacket(field_14140, packet)) {
            ci.cancel();
        }
    }
}
