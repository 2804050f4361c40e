/*
 * Filters client item uses so MagicWandSelectionInputPolicy can drop uses of a magic wand or a
 * focus. The first wrapper flags the span of the doItemUse call at ordinal 1 inside
 * handleInputEvents. The second wrapper reads that flag when doItemUse reaches interactItem. The
 * policy also gets the player's method_5715 result, whether the used hand holds a wand or focus,
 * and whether the other hand holds CRISTAL_MANA. When it suppresses, a fixed result is returned
 * and interactItem is never called.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.renrenix.rp.client.magic.PaladinMagicClient;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.magic.MagicWandSelectionInputPolicy;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_310.class)
public abstract class MagicWandSelectionInputMixin {
    /**
     * True only while the ordinal-1 doItemUse call runs; every other path to interactItem sees
     * false.
     */
    @Unique private boolean renrenix$repeatingItemUse;

    @WrapOperation(method = "handleInputEvents", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/MinecraftClient;doItemUse()V",
            ordinal = 1), require = 1)
    private void renrenix$markHeldUse(class_310 client, Operation<Void> original) {
        // The previous value is saved and restored in finally, so a nested call or a thrown
        // exception leaves the flag as it was rather than stuck at true.
        boolean previous = renrenix$repeatingItemUse;
        renrenix$repeatingItemUse = true;
        try {
            original.call(client);
        } finally {
            renrenix$repeatingItemUse = previous;
        }
    }

    @WrapOperation(method = "doItemUse", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/network/ClientPlayerInteractionManager;interactItem(Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/util/Hand;)Lnet/minecraft/util/ActionResult;"),
            require = 1)
    private class_1269 renrenix$selectOncePerClick(class_636 interactions,
            class_1657 player, class_1268 hand, Operation<class_1269> original) {
        // Swaps field_5808 and field_5810 to get the other hand, which the policy checks for
        // CRISTAL_MANA.
        class_1268 opposite = hand == class_1268.field_5808 ? class_1268.field_5810 : class_1268.field_5808;
        // When the stack counts as a focus, it is treated as wand-like whatever its item is, and
        // the other-hand crystal is reported as false.
        boolean sacred = PaladinMagicClient.isFocus(player, player.method_5998(hand));
        if (MagicWandSelectionInputPolicy.suppress(
                renrenix$repeatingItemUse, player.method_5715(),
                sacred || player.method_5998(hand).method_7909() instanceof MagicWandItem,
                !sacred && player.method_5998(opposite).method_31574(ModItems.CRISTAL_MANA))) {
            // Swallow the use without forwarding the interaction.
            return class_1269.field_21466;
        }
        return original.call(interactions, player, hand);
    }
}
