/*
 * One static handler hooks both shouldEquip and canPickUp of the Immersive Melodies EntityEquiper.
 * It forces a false result before either method runs whenever the policy refuses the entity. The
 * only thing the policy learns about the entity is whether it is a class_1657. require = 2 makes
 * applying the mixin fail unless both methods are found.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.melodies.ImmersiveMelodiesEntityPolicy;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Limits Immersive Melodies' instrument equipping and pickup checks to allowed performers.
 */
@Pseudo
@Mixin(targets = "immersive_melodies.util.EntityEquiper", remap = false)
public abstract class ImmersiveMelodiesEntityEquiperMixin {
    @Inject(method = {"shouldEquip", "canPickUp"}, at = @At("HEAD"), cancellable = true,
            remap = false, require = 2)
    private static void renrenix$instrumentsBelongToPlayers(class_1297 entity,
                                                             CallbackInfoReturnable<Boolean> callback) {
        // Both equipping and picking up are denied to disallowed performers.
        if (!ImmersiveMelodiesEntityPolicy.allowsPerformer(entity instanceof class_1657)) {
            callback.setReturnValue(false);
        }
    }
}
