/*
 * Changes how screen handlers move and click stacks. Shift-transfers of accepted coins into a
 * single player's inventory go into that player's pouch. Limited inventory or closed quiver slots
 * are hidden from both insertion passes of insertItem. Slot clicks are stopped before vanilla
 * handling during a lockpicking session, on closed quiver slots, on coin deposits into the bag,
 * and on hidden slots. Each cancelled server-side click resyncs or enforces the inventory so the
 * client's optimistic change is reverted.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.CoinPouchHolder;
import fr.renrenix.rp.data.CoinPouchInventory;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.inventory.ArcherQuiverSlot;
import fr.renrenix.rp.lockpicking.LockpickingManager;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Les pièces transférées vers l'inventaire d'un joueur vont dans sa bourse. */
@Mixin(class_1703.class)
public abstract class ScreenHandlerMixin {

    /**
     * Runs before vanilla insertion. It takes over only when every slot in the target range
     * belongs to one player inventory whose owner holds a pouch; otherwise vanilla insertion
     * proceeds unchanged.
     */
    @Inject(method = "insertItem", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$routeCoinTransfer(
            class_1799 stack, int startIndex, int endIndex, boolean fromLast,
            CallbackInfoReturnable<Boolean> cir) {
        // Non-coin stacks follow the normal transfer path.
        if (!CoinPouchInventory.isAcceptedCoin(stack)) {
            return;
        }

        class_1703 handler = (class_1703) (Object) this;
        // An empty or out-of-bounds range is left to vanilla, so the slot loop below never indexes
        // outside the slot list.
        if (startIndex < 0 || endIndex > handler.field_7761.size() || startIndex >= endIndex) {
            return;
        }

        class_1661 playerInventory = null;
        // A single slot from another inventory, or from a second player inventory, makes the range
        // a mixed target, which vanilla handles.
        for (int slotIndex = startIndex; slotIndex < endIndex; slotIndex++) {
            if (!(handler.field_7761.get(slotIndex).field_7871 instanceof class_1661 inventory)) {
                return;
            }
            if (playerInventory != null && playerInventory != inventory) {
                return;
            }
            playerInventory = inventory;
        }
        // The inventory's player must carry a pouch; a null player also fails this test.
        if (playerInventory == null || !(playerInventory.field_7546 instanceof CoinPouchHolder holder)) {
            return;
        }

        CoinPouchInventory pouch = holder.renrenixRp$getCoinPouch();
        // If the stack being moved is itself one of the pouch's stacks, nothing is moved, so the
        // pouch does not re-absorb its own content.
        for (int pouchSlot = 0; pouchSlot < pouch.method_5439(); pouchSlot++) {
            if (pouch.method_5438(pouchSlot) == stack) {
                cir.setReturnValue(false);
                return;
            }
        }

        // The pouch insertion returns the part that did not fit. The moved stack shrinks to that
        // count. Example: 10 coins with room for 7 leaves a count of 3, and the method returns
        // true.
        int originalCount = stack.method_7947();
        class_1799 remainder = pouch.method_5491(stack);
        stack.method_7939(remainder.method_7947());
        // Clients are only resynced when at least one coin actually entered the pouch.
        if (playerInventory.field_7546 instanceof class_3222 player
                && stack.method_7947() < originalCount) {
            LimitedInventoryManager.sync(player);
        }
        cir.setReturnValue(stack.method_7947() < originalCount);
    }

    /**
     * Un emplacement bloqué reste invisible même lorsque Minecraft cherche d'abord
     * à fusionner la pile avec les piles déjà présentes.
     */
    @Redirect(
            method = "insertItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/screen/slot/Slot;getStack()Lnet/minecraft/item/ItemStack;")
    )
    private class_1799 renrenixRp$skipHiddenTransferStack(class_1735 slot) {
        // Substituting the empty stack makes the merge pass treat a blocked slot as having nothing
        // to merge with, so coins never stack into it.
        return renrenixRp$isBlockedTransferTarget(slot) ? class_1799.field_8037 : slot.method_7677();
    }

    /** Un emplacement bloqué ne peut pas devenir le premier emplacement vide d'un déplacement rapide. */
    @Redirect(
            method = "insertItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/screen/slot/Slot;canInsert(Lnet/minecraft/item/ItemStack;)Z")
    )
    private boolean renrenixRp$blockHiddenEmptyTransferTarget(class_1735 slot, class_1799 stack) {
        // A blocked slot reports that it refuses the stack, so the empty-slot pass skips it. Its
        // own canInsert is never reached.
        return !renrenixRp$isBlockedTransferTarget(slot) && slot.method_7680(stack);
    }

    /**
     * A closed quiver slot is always blocked. Other slots are only judged when they belong to a
     * player inventory.
     */
    @Unique
    private static boolean renrenixRp$isBlockedTransferTarget(class_1735 slot) {
        if (slot instanceof ArcherQuiverSlot quiverSlot && !quiverSlot.accessible()) {
            return true;
        }
        if (slot == null || !(slot.field_7871 instanceof class_1661 inventory)) {
            return false;
        }

        class_1657 player = inventory.field_7546;
        // Creative and spectator players, or a missing player, count as unlimited. The inventory
        // index then decides whether the slot is hidden.
        boolean limitedInventory = player != null && !player.method_7337() && !player.method_7325();
        return LimitedInventoryManager.shouldBlockTransferTarget(limitedInventory, slot.method_34266());
    }

    /**
     * Bloque avant l'exécution du clic : tout clic pendant un crochetage, les quivers fermés,
     * les dépôts de pièces dans l'inventaire et les emplacements masqués en inventaire limité.
     * @param slotIndex Emplacement demandé.
     * @param button Bouton ou emplacement de destination d'un échange 1-à-1.
     * @param actionType Type d'action demandé par le client.
     * @param player Joueur effectuant le clic.
     * @param ci Contexte d'annulation.
     */
    @Inject(method = "onSlotClick", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$blockHiddenSurvivalInventorySlots(
            int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
        // An active lockpicking session freezes every click in any screen, including clicks
        // outside the slots.
        if (player instanceof class_3222 lockpickingPlayer
                && LockpickingManager.hasActiveSession(lockpickingPlayer)) {
            ci.cancel();
            return;
        }

        class_1703 quiverScreen = (class_1703) (Object) this;
        // The bounds check comes first, so a negative index such as a click outside the window
        // never reaches the slot lookup.
        if (slotIndex >= 0 && slotIndex < quiverScreen.field_7761.size()
                && quiverScreen.method_7611(slotIndex) instanceof ArcherQuiverSlot quiverSlot
                && !quiverSlot.accessible()) {
            // Only the server resyncs, undoing whatever the client already displayed.
            if (player instanceof class_3222) {
                quiverScreen.method_34252();
            }
            ci.cancel();
            return;
        }

        if (player instanceof class_3222 coinPlayer && slotIndex >= 0) {
            class_1703 depositScreen = (class_1703) (Object) this;
            if (slotIndex < depositScreen.field_7761.size()) {
                class_1735 depositSlot = depositScreen.method_7611(slotIndex);
                // The bag is the player's own inventory, indexes 0 to 35. Armor and offhand
                // indexes fall outside this range.
                boolean bagSlot = depositSlot.field_7871 == coinPlayer.method_31548()
                        && depositSlot.method_34266() >= 0 && depositSlot.method_34266() < 36;
                boolean cursorDeposit = bagSlot
                        && (actionType == class_1713.field_7790 || actionType == class_1713.field_7789)
                        && CoinPouchInventory.isAcceptedCoin(depositScreen.method_34255());
                // A swap targets a hotbar button 0 to 8, or 40 for the offhand. It is a deposit
                // when a coin would travel from the clicked slot into the hotbar, or from the
                // hotbar or offhand into a bag slot. Example: button 40 with a coin in the offhand
                // on a bag slot is blocked.
                boolean swapDeposit = actionType == class_1713.field_7791 && button >= 0
                        && (button < 9 || button == 40)
                        && (button < 9 && CoinPouchInventory.isAcceptedCoin(depositSlot.method_7677())
                        || bagSlot && CoinPouchInventory.isAcceptedCoin(coinPlayer.method_31548().method_5438(button)));
                if (cursorDeposit || swapDeposit) {
                    depositScreen.method_34252();
                    ci.cancel();
                    return;
                }
            }
        }

        // The hidden-slot rules only apply to server players under limited inventory. Negative and
        // out-of-range indexes pass to vanilla.
        if (!(player instanceof class_3222 serverPlayer)
                || !LimitedInventoryManager.usesLimitedInventory(serverPlayer)) {
            return;
        }
        if (slotIndex < 0) {
            return;
        }

        class_1703 handler = (class_1703) (Object) this;
        if (slotIndex >= handler.field_7761.size()) {
            return;
        }

        class_1735 slot = handler.method_7611(slotIndex);
        SlotAccessor accessor = (SlotAccessor) slot;
        // A slot is checked against two rules: its index in the player's inventory, for any
        // screen, and its slot id within the player's own inventory screen.
        boolean playerInventorySlot = accessor.renrenixRp$getInventory() == serverPlayer.method_31548();
        boolean hiddenPlayerSlot = playerInventorySlot
                && !LimitedInventoryManager.isAllowedLimitedInventorySlot(slot.method_34266());
        boolean playerInventoryScreenHiddenSlot = handler instanceof class_1723
                && !LimitedInventoryManager.isAllowedPlayerScreenSlotId(accessor.renrenixRp$getId());
        // Enforcement runs before cancelling, so the server re-applies the limited layout whenever
        // a hidden slot is touched.
        if (hiddenPlayerSlot || playerInventoryScreenHiddenSlot) {
            LimitedInventoryManager.enforce(serverPlayer);
            ci.cancel();
        }
    }
}
