/*
 * Makes blocks matching class_2246.field_10105 open an anvil handler (class_1706) with its own
 * title key, container.renrenix_rp.chipped_anvil. Every other state falls through to the vanilla
 * factory.
 */
package fr.renrenix.rp.mixin;

import net.minecraft.class_1706;
import net.minecraft.class_1937;
import net.minecraft.class_2199;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3908;
import net.minecraft.class_3914;
import net.minecraft.class_747;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2199.class)
public abstract class ChippedAnvilPresentationMixin {

    @Inject(method = "createScreenHandlerFactory", at = @At("HEAD"), cancellable = true)
    private void renrenix$identifyRepairStation(
            class_2680 state,
            class_1937 world,
            class_2338 pos,
            CallbackInfoReturnable<class_3908> callbackInfo
    ) {
        // Matched by block, so any state of that block gets the custom factory.
        if (state.method_27852(class_2246.field_10105)) {
            // The handler's context is built from this world and pos. That is what lets the screen
            // handler mixin's updateResult look the block up again and recognise it.
            callbackInfo.setReturnValue(new class_747(
                    (syncId, inventory, player) -> new class_1706(
                            syncId,
                            inventory,
                            class_3914.method_17392(world, pos)
                    ),
                    class_2561.method_43471("container.renrenix_rp.chipped_anvil")
            ));
        }
    }
}
