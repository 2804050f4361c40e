package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.LimitedInventoryClient;

import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A slot the limited inventory hides is not enabled while the inventory screen is shown, so the
 * screen neither draws its item nor finds it under the mouse.
 */
@Mixin(class_1735.class)
public abstract class SlotLimitedInventoryMixin {
    @Inject(method = "isEnabled", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$hideLimitedSlot(CallbackInfoReturnable<Boolean> cir) {
        if (class_310.method_1551().field_1755 instanceof class_490 screen
                && LimitedInventoryClient.isHiddenSlot(screen.method_17577(), (class_1735) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
