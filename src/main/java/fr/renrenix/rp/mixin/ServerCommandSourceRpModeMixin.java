/*
 * Makes any permission check above level zero fail for a player entity in roleplay mode. Other
 * sources and level-zero checks keep their normal result.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.StaffManager;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Empêche un joueur en mode roleplay d'obtenir un niveau de permission supérieur à zéro. */
@Mixin(class_2168.class)
public abstract class ServerCommandSourceRpModeMixin {

    @Shadow
    public abstract class_1297 method_9228();

    @Inject(method = "hasPermissionLevel", at = @At("HEAD"), cancellable = true)
    private void renrenix_rp$playerPermissionsInRpMode(int level, CallbackInfoReturnable<Boolean> cir) {
        // A level-0 check still runs vanilla logic. Non-player sources, such as the console, are
        // never affected.
        if (level > 0 && method_9228() instanceof class_3222 player && StaffManager.isRpMode(player)) {
            cir.setReturnValue(false);
        }
    }
}
