/*
 * Gives each anvil handler a client-side mode in which the locally computed result and consumption
 * give way to synchronized state. After renrenix$useChippedAnvilPresentation sets the flag,
 * updateResult only empties output slot 0. canTakeOutput then depends on whether slot 0 holds
 * something. onTakeOutput is skipped whenever the player's world reports field_9236. Nothing shown
 * here clears the flag, so it lasts for the handler's lifetime.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ui.ChippedAnvilClientAccess;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1706;
import net.minecraft.class_1799;
import net.minecraft.class_3914;
import net.minecraft.class_3917;
import net.minecraft.class_4861;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side handling for a handler flagged as chipped presentation. The flag starts false, so
 * vanilla behaviour is kept until renrenix$useChippedAnvilPresentation is called.
 */
@Mixin(class_1706.class)
public abstract class ChippedAnvilClientHandlerMixin extends class_4861
        implements ChippedAnvilClientAccess {

    /**
     * One flag per handler instance, so other anvil handlers keep vanilla behaviour.
     */
    @Unique
    private boolean renrenix$chippedPresentation;

    protected ChippedAnvilClientHandlerMixin(
            class_3917<?> type,
            int syncId,
            class_1661 playerInventory,
            class_3914 context
    ) {
        super(type, syncId, playerInventory, context);
    }

    @Override
    public void renrenix$useChippedAnvilPresentation() {
        renrenix$chippedPresentation = true;
    }

    @Inject(method = "updateResult", at = @At("HEAD"), cancellable = true)
    private void renrenix$awaitSynchronizedResult(CallbackInfo callbackInfo) {
        // Cancelling skips vanilla result logic entirely. Emptying slot 0 first keeps a stale
        // local result from showing.
        if (renrenix$chippedPresentation) {
            // The result slot is left empty locally until the server syncs it.
            field_22479.method_5447(0, class_1799.field_8037);
            callbackInfo.cancel();
        }
    }

    @Inject(method = "canTakeOutput", at = @At("HEAD"), cancellable = true)
    private void renrenix$allowKnownMaterialOutput(
            class_1657 player,
            boolean present,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (renrenix$chippedPresentation && player.method_37908().field_9236) {
            // Replaces the vanilla check. Taking is allowed only when present is true and slot 0
            // is non-empty, which here means a result already filled in by synchronization.
            callbackInfo.setReturnValue(present && !field_22479.method_5438(0).method_7960());
        }
    }

    @Inject(method = "onTakeOutput", at = @At("HEAD"), cancellable = true)
    private void renrenix$awaitAuthoritativeConsumption(
            class_1657 player,
            class_1799 stack,
            CallbackInfo callbackInfo
    ) {
        // Skips vanilla input consumption on this side only. Outside the field_9236 case, vanilla
        // runs.
        if (renrenix$chippedPresentation && player.method_37908().field_9236) {
            callbackInfo.cancel();
        }
    }
}
