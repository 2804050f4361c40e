/*
 * Adds ten coin pouch slots and ten archer quiver slots to the class_1723 screen handler, and
 * handles shift-click moves into and out of them. The constructor hook adds the pouch slots first
 * and the quiver slots second, which gives the index ranges 46 to 55 and 56 to 65 that quickMove
 * relies on. quickMove takes over only when the source slot is a pouch or quiver slot, or holds an
 * arrow that can go to the quiver or an accepted coin. Otherwise it returns without a value and
 * the game handles the move.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.ArcherQuiverHolder;
import fr.renrenix.rp.data.ArcherQuiverStorage;
import fr.renrenix.rp.data.CoinPouchHolder;
import fr.renrenix.rp.data.CoinPouchInventory;
import fr.renrenix.rp.inventory.ArcherQuiverSlot;
import fr.renrenix.rp.inventory.CoinPouchSlot;
import fr.renrenix.rp.jobs.archer.ArcherQuiverAccess;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1723;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1723.class)
public abstract class PlayerScreenHandlerCoinPouchMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void renrenixRp$addCoinPouchSlots(class_1661 inventory, boolean onServer, class_1657 owner, CallbackInfo ci) {
        CoinPouchInventory pouch = ((CoinPouchHolder) owner).renrenixRp$getCoinPouch();
        ScreenHandlerInvoker handler = (ScreenHandlerInvoker) this;

        for (int i = 0; i < 10; i++) {
            handler.renrenixRp$addSlot(new CoinPouchSlot(pouch, i, 0, 0));
        }

        ArcherQuiverStorage quiver = ((ArcherQuiverHolder) owner).renrenixRp$getArcherQuiver();
        for (int i = 0; i < 10; i++) {
            handler.renrenixRp$addSlot(new ArcherQuiverSlot(quiver, i, 0, 0, owner));
        }
    }

    @Inject(method = "quickMove", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$quickMoveCoin(
            class_1657 player,
            int index,
            CallbackInfoReturnable<class_1799> cir
    ) {
        class_1723 screen = (class_1723) (Object) this;
        // Indices outside the handler's slot list, such as negative ones, go straight to the
        // game's own handling before any slot lookup.
        if (index < 0 || index >= screen.field_7761.size()) return;

        class_1735 slot = screen.field_7761.get(index);
        if (!slot.method_7681()) return;

        class_1799 stack = slot.method_7677();
        // Slots 46 à 55 : bourse, 56 à 65 : carquois.
        boolean fromCoinPouch = index >= 46 && index < 56;
        boolean fromQuiver = index >= 56 && index < 66;
        // Arrows go to the quiver only while ArcherQuiverAccess allows it for this player. When it
        // does not, an arrow that is also an accepted coin falls to the pouch branch, and any
        // other stack is left to the game.
        boolean shouldTransferToQuiver = !fromQuiver
                && ArcherQuiverStorage.isAcceptedArrow(stack)
                && ArcherQuiverAccess.enabled(player);
        if (!fromCoinPouch && !fromQuiver && !shouldTransferToQuiver && !CoinPouchInventory.isAcceptedCoin(stack)) return;

        // Empêcher le shift-clic de contourner un emplacement verrouillé ou un carquois indisponible.
        if (!slot.method_7674(player) || fromQuiver && !ArcherQuiverAccess.enabled(player)) {
            cir.setReturnValue(class_1799.field_8037);
            return;
        }

        // The copy keeps the count from before the move, both for the comparison below and as the
        // value returned when something moved.
        class_1799 original = stack.method_7972();
        ScreenHandlerInvoker handler = (ScreenHandlerInvoker) this;
        boolean moved;

        if (fromCoinPouch || fromQuiver) {
            // De la bourse ou du carquois vers l'inventaire principal,
            // puis, si possible, vers la hotbar.
            moved = handler.renrenixRp$insertItem(stack, 9, 36, false);
            // The hotbar range, 36 to 44 since the end index is exclusive, only receives what the
            // main range 9 to 35 could not take; the |= keeps moved true if either call placed
            // anything.
            if (!stack.method_7960()) {
                moved |= handler.renrenixRp$insertItem(stack, 36, 45, false);
            }
        } else if (shouldTransferToQuiver) {
            // Arrows fill quiver slots 56 to 65; whatever does not fit stays in the source slot.
            moved = handler.renrenixRp$insertItem(stack, 56, 66, false);
        } else {
            // De l'inventaire vanilla vers la bourse.
            moved = handler.renrenixRp$insertItem(stack, 46, 56, false);
        }

        // A failed insert answers with the empty stack, leaving the source slot unchanged.
        if (!moved) {
            cir.setReturnValue(class_1799.field_8037);
            return;
        }
        // An emptied source slot is set to the empty stack; a partly moved one keeps its stack and
        // is only marked changed through method_7668.
        if (stack.method_7960()) {
            slot.method_48931(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        // Equal counts, for example 16 before and 16 after, are treated as no move and answered
        // with the empty stack.
        if (stack.method_7947() == original.method_7947()) {
            cir.setReturnValue(class_1799.field_8037);
            return;
        }

        // For a real move, the player and the remaining stack are passed to method_7667 and the
        // pre-move copy is returned. For example, with 64 coins and room for 40, the slot keeps 24
        // and the result is a stack of 64.
        slot.method_7667(player, stack);
        cir.setReturnValue(original);
    }
}
