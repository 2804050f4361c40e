/*
 * Gives CloverBonemealCompatibility the first chance at class_1752's static useOnFertilizable. If
 * fertilize returns true, vanilla is skipped and true is returned; otherwise vanilla runs as
 * usual.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.CloverBonemealCompatibility;

import net.minecraft.class_1752;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1752.class)
public abstract class CloverBonemealItemMixin {
    @Inject(method = "useOnFertilizable", at = @At("HEAD"), cancellable = true)
    private static void renrenix$fertilizeCompatibleSoil(class_1799 stack, class_1937 world, class_2338 pos, CallbackInfoReturnable<Boolean> callbackInfo) {
        // fertilize runs on every call at HEAD, so it applies its own effects even in the cases
        // where vanilla later runs.
        if (CloverBonemealCompatibility.fertilize(stack, world, pos)) {
            callbackInfo.setReturnValue(true);
        }
    }
}
