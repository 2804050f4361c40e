/*
 * Forces hasOutline to true for any entity MagicTargetIndicator reports as a target. For other
 * entities the hook sets no value, so the original result stands.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.MagicTargetIndicator;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MinecraftClientOutlineMixin {
    @Inject(method = "hasOutline", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$showLocalMagicTarget(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (MagicTargetIndicator.isTarget(entity)) cir.setReturnValue(true);
    }
}
