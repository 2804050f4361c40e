/*
 * Enforces PropertyManager placement rights on block-item placement, on the server only. At the
 * head of place, a refused placement is reconciled by BlockedPlacementGuard and then cancelled
 * with the FAIL result before the world changes. At return, a placement whose result passes
 * method_23665 is recorded with PropertyManager. Both hooks skip players for whom method_7337 is
 * true, and act only when the world is a class_3218 and the placer is a class_3222.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.BlockedPlacementGuard;
import fr.renrenix.rp.data.PropertyManager;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class BlockItemPlaceMixin {

    /**
     * Refuse côté serveur un placement non autorisé avant toute modification du monde,
     * resynchronise le joueur et renvoie un FAIL.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void renrenix_rp$rejectUnauthorizedPlacementBeforeWorldMutation(class_1750 context,
                                                                             CallbackInfoReturnable<class_1269> cir) {
        // Any other world or placer type falls through to vanilla behaviour, with no check and no
        // cancellation.
        if (!(context.method_8045() instanceof class_3218 world) || !(context.method_8036() instanceof class_3222 player)) return;
        if (!player.method_7337() && !PropertyManager.canPlaceBlock(player, world, context.method_8037(), false)) {
            BlockedPlacementGuard.reconcile(
                player,
                context.method_20287(),
                world,
                context.method_8037(),
                context.method_8037()
            );
            // Setting the return value cancels place here, so none of the vanilla placement code
            // runs.
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "place", at = @At("RETURN"))
    private void renrenix_rp$trackPropertyPlacement(class_1750 context,
                                                     CallbackInfoReturnable<class_1269> cir) {
        // Recording uses the same world, player and method_7337 conditions as the head hook, and
        // only runs for a result that passes method_23665.
        if (cir.getReturnValue().method_23665()
                && context.method_8045() instanceof class_3218 world
                && context.method_8036() instanceof class_3222 player
                && !player.method_7337()) {
            PropertyManager.recordPlacedBlock(player, world, context.method_8037());
        }
    }
}
