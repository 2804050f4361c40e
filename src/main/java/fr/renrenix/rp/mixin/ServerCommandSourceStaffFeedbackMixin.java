/*
 * Replaces the vanilla broadcast of command feedback to operators. The message, the source's
 * output, the server and the source's display name are handed to the staff feedback router
 * instead.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.commands.support.StaffCommandFeedbackRouter;

import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Redirige la diffusion admin des commandes vers le staff. */
@Mixin(class_2168.class)
public abstract class ServerCommandSourceStaffFeedbackMixin {

    @Shadow
    @Final
    private class_2165 field_9819;

    @Shadow
    @Final
    private MinecraftServer field_9818;

    @Shadow
    public abstract class_2561 method_9223();

    @Inject(method = "sendToOps", at = @At("HEAD"), cancellable = true)
    private void renrenix_rp$routeAdminFeedbackToStaff(class_2561 message, CallbackInfo ci) {
        // The router receives the source's own output so it can tell the issuer apart. Cancelling
        // means the vanilla operator broadcast never runs, even if the router sends nothing.
        StaffCommandFeedbackRouter.route(field_9818, field_9819, method_9223(), message);
        ci.cancel();
    }
}
