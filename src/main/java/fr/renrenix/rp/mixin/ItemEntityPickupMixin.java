/*
 * Redirects the insertStack call during item pickup for server players who use the limited
 * inventory, or who pick up a stack that CoinPouchInventory accepts as a coin. For them, pickup
 * goes through LimitedInventoryManager's allowed slots. Every other case keeps vanilla
 * insertStack.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.CoinPouchInventory;
import fr.renrenix.rp.data.LimitedInventoryManager;

import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_1542.class)
public abstract class ItemEntityPickupMixin {
    /**
     * Pour les inventaires limités et pour les pièces acceptées, le ramassage
     * passe par les emplacements autorisés au lieu de l'insertion vanilla.
     */
    @Redirect(
            method = "onPlayerCollision",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/PlayerInventory;insertStack(Lnet/minecraft/item/ItemStack;)Z"
            )
    )
    private boolean renrenixRp$insertIntoVisibleInventory(
            class_1661 inventory,
            class_1799 groundStack
    ) {
        if (inventory.field_7546 instanceof class_3222 player
                && (LimitedInventoryManager.usesLimitedInventory(player)
                        || CoinPouchInventory.isAcceptedCoin(groundStack))
        ) {
            // The pre-check returns false before touching the stack when no allowed slot can take
            // any of it, so the ground item stays whole.
            if (!LimitedInventoryManager.canInsertAnyIntoAllowedSlots(player, groundStack)) {
                return false;
            }
            // The previous count is saved so that success can be judged after the leftover count
            // is written back onto the ground stack.
            int previousCount = groundStack.method_7947();
            class_1799 remaining = LimitedInventoryManager.insertIntoAllowedSlots(
                    player,
                    groundStack
            );
            // Example: 16 items with room for 10 leave a remainder of 6, so the ground stack drops
            // from 16 to 6 and inserted is true.
            groundStack.method_7939(remaining.method_7947());
            // This boolean is what the vanilla pickup code receives in place of insertStack's
            // result. sync runs only when at least one item moved.
            boolean inserted = groundStack.method_7947() < previousCount;
            if (inserted) {
                LimitedInventoryManager.sync(player);
            }
            return inserted;
        }
        return inventory.method_7394(groundStack);
    }
}
