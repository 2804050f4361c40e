package fr.renrenix.rp.mixin;

import fr.renrenix.rp.interaction.DoorInteractionGuard;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Intercepte les clics bloc des joueurs côté serveur pour la garde des portes. */
@Mixin(value = class_3225.class, priority = 2000)
public abstract class ServerBlockDoorInteractionMixin {

    /**
     * @param player Joueur demandant l'interaction.
     * @param world Monde du joueur.
     * @param stack Objet tenu.
     * @param hand Main ayant servi au clic.
     * @param hit Résultat de raycast calculé par Minecraft.
     * @param cir Résultat de l'interaction.
     */
    @Inject(method = "interactBlock", at = @At("HEAD"), cancellable = true)
    private void renrenix$guardDoorInteraction(
            class_3222 player,
            class_1937 world,
            class_1799 stack,
            class_1268 hand,
            class_3965 hit,
            CallbackInfoReturnable<class_1269> cir
    ) {
        // Only server worlds are guarded. A refused click returns field_5814 from HEAD, so the
        // original method body never runs for it.
        if (world instanceof class_3218 serverWorld
                && !DoorInteractionGuard.allowBlock(player, serverWorld, hit)) {
            cir.setReturnValue(class_1269.field_5814);
        }
    }
}
