/*
 * Flint-and-steel use on a block is gated here. Players who pass method_5687(2), and any use at a
 * position that HazardousPlacementPolicy.canIgnite accepts, continue to vanilla logic. Every other
 * use returns class_1269.field_5814 before vanilla runs, and an error message is sent only when
 * method_8608 is false.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.HazardousPlacementPolicy;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1786;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1786.class)
public abstract class FlintAndSteelItemMixin {

    /**
     * Restreint l'allumage du briquet aux emplacements autorisés par la politique de placement.
     * Quand l'action est refusée, on renvoie un échec avant que le briquet ne soit utilisé.
     */
    @Inject(method = "useOnBlock", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$restrictIgnitionToNetherrack(class_1838 context,
                                                           CallbackInfoReturnable<class_1269> callback) {
        class_1937 world = context.method_8045();
        class_1657 player = context.method_8036();
        // The checked position is method_8037() moved by method_10093 along method_8038(), not the
        // context's first position itself.
        class_2338 firePos = context.method_8037().method_10093(context.method_8038());

        // Since && binds tighter than ||, this reads (player non-null and method_5687(2)) or
        // canIgnite. A null player is judged by the placement policy alone.
        if (player != null && player.method_5687(2)
                || HazardousPlacementPolicy.canIgnite(world, firePos)) {
            return;
        }

        // A refused use with a null player gets no message, but the failure result below is set
        // either way.
        if (!world.method_8608() && player != null) {
            player.method_7353(RpText.error("Le briquet ne fonctionne pas ici."), true);
        }
        callback.setReturnValue(class_1269.field_5814);
    }
}
