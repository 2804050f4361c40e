/*
 * Replaces every item tooltip list with the result of SurvivalItemTooltipPolicy.transform, passing
 * the stack, the original lines, a game mode and a GUI scale.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.SurvivalItemTooltipPolicy;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes item tooltips through the survival tooltip policy, with the current
 * game mode and GUI scale when a client is available.
 */
@Mixin(value = class_1799.class, priority = 500)
public abstract class RenrenixItemTooltipMixin {
    @Inject(method = "getTooltip", at = @At("RETURN"), cancellable = true)
    private void renrenixRp$styleOwnTooltip(class_1657 player, class_1836 context,
            CallbackInfoReturnable<List<class_2561>> cir) {
        class_1799 stack = (class_1799) (Object) this;
        class_310 client = class_310.method_1551();
        // Without a client or its field_1761, the game-mode argument is null; without a window,
        // the scale defaults to 2.0. The policy therefore runs even where no client is set up.
        cir.setReturnValue(SurvivalItemTooltipPolicy.transform(stack, cir.getReturnValue(),
                client == null || client.field_1761 == null ? null : client.field_1761.method_2920(),
                client == null || client.method_22683() == null ? 2.0D : client.method_22683().method_4495()));
    }
}
