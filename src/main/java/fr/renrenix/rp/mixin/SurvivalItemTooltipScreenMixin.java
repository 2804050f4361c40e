/*
 * At every return of the static getTooltipFromItem, the built tooltip list is replaced by the
 * result of SurvivalItemTooltipPolicy.transform. The stack, the original list, the client's game
 * mode and a method_4495 value are passed to it. Priority 500 orders this injection against other
 * mixins on class_437.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.SurvivalItemTooltipPolicy;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the survival tooltip policy reshape the item tooltip built by Screen.getTooltipFromItem.
 */
@Mixin(value = class_437.class, priority = 500)
public abstract class SurvivalItemTooltipScreenMixin {
    @Inject(method = "getTooltipFromItem", at = @At("RETURN"), cancellable = true)
    private static void renrenixRp$keepOnlyItemNameInSurvival(
            class_310 client,
            class_1799 stack,
            CallbackInfoReturnable<List<class_2561>> cir
    ) {
        // A null client or a null field_1761 gives a null game mode, and transform receives it as
        // is.
        class_1934 gameMode = client != null && client.field_1761 != null
                ? client.field_1761.method_2920()
                : null;
        // If the client or its method_22683 result is null, 2.0 is passed in place of method_4495.
        cir.setReturnValue(SurvivalItemTooltipPolicy.transform(
                stack,
                cir.getReturnValue(),
                gameMode,
                client != null && client.method_22683() != null ? client.method_22683().method_4495() : 2.0
        ));
    }
}
