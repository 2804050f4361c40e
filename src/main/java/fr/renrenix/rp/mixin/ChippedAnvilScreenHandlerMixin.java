/*
 * Swaps anvil repair logic for ChippedAnvilRepairPolicy when the handler's context points at a
 * class_2246.field_10105 block. updateResult computes the output from input slots 0 and 1 and
 * records whether it is usable in renrenix$repairReady. canTakeOutput and onTakeOutput act on that
 * flag. Taking the output clears slot 0, uses one item from slot 1, resets the counters and plays
 * event 1030. For any other block the flag is cleared and vanilla runs, so the other two hooks
 * stay inactive.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.items.ChippedAnvilRepairPolicy;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1706;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_3914;
import net.minecraft.class_3915;
import net.minecraft.class_3917;
import net.minecraft.class_4861;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1706.class)
public abstract class ChippedAnvilScreenHandlerMixin extends class_4861 {

    @Shadow private int field_7776;

    @Shadow @Final private class_3915 field_7770;

    @Unique
    private boolean renrenix$repairReady;

    protected ChippedAnvilScreenHandlerMixin(
            class_3917<?> type,
            int syncId,
            class_1661 playerInventory,
            class_3914 context
    ) {
        super(type, syncId, playerInventory, context);
    }

    @Inject(method = "updateResult", at = @At("HEAD"), cancellable = true)
    private void renrenix$updateDedicatedRepairResult(CallbackInfo callbackInfo) {
        // The default false covers a context with no world or position, so such handlers use
        // vanilla logic.
        boolean chippedAnvil = field_22481.method_17396(
                (world, pos) -> world.method_8320(pos).method_27852(class_2246.field_10105),
                false
        );
        if (!chippedAnvil) {
            // Clearing here stops an earlier ready state from overriding canTakeOutput or
            // onTakeOutput for a non-matching block.
            renrenix$repairReady = false;
            return;
        }

        class_1799 result = ChippedAnvilRepairPolicy.createResult(
                field_22480.method_5438(0),
                field_22480.method_5438(1)
        );
        // An empty policy result means not ready. Then field_7776 becomes 0 and the empty stack is
        // still written, clearing any old output.
        renrenix$repairReady = !result.method_7960();
        field_7776 = renrenix$repairReady ? 1 : 0;
        field_7770.method_17404(0);
        field_22479.method_5447(0, result);
        // method_7623 follows the slot writes, then cancel skips the vanilla body.
        method_7623();
        callbackInfo.cancel();
    }

    @Inject(method = "canTakeOutput", at = @At("HEAD"), cancellable = true)
    private void renrenix$allowMaterialRepairWithoutExperience(
            class_1657 player,
            boolean present,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (renrenix$repairReady) {
            // Grants taking regardless of present or the player. Otherwise vanilla decides.
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "onTakeOutput", at = @At("HEAD"), cancellable = true)
    private void renrenix$consumeDedicatedRepairMaterial(
            class_1657 player,
            class_1799 stack,
            CallbackInfo callbackInfo
    ) {
        if (!renrenix$repairReady) {
            return;
        }

        // Slot 0 is emptied whole, but slot 1 loses one item. A material count of 1 drops to 0 and
        // is replaced by the empty stack.
        field_22480.method_5447(0, class_1799.field_8037);
        class_1799 material = field_22480.method_5438(1);
        material.method_7934(1);
        field_22480.method_5447(1, material.method_7960() ? class_1799.field_8037 : material);
        field_7776 = 0;
        field_7770.method_17404(0);
        // Cleared so a second take is refused until updateResult marks a new result ready.
        renrenix$repairReady = false;

        // World event 1030: the vanilla anvil use sound.
        field_22481.method_17393((world, pos) -> world.method_20290(1030, pos, 0));
        method_7623();
        // Cancelled so vanilla consumption does not run a second time.
        callbackInfo.cancel();
    }
}
