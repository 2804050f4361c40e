/*
 * Widens the soil check of the canPlantOnTop target: when the game's own check refuses a floor,
 * the result becomes true if CloverBonemealCompatibility accepts that block state as soil and
 * floor.method_26234 holds for the given world and position.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.CloverBonemealCompatibility;

import net.minecraft.class_1922;
import net.minecraft.class_2261;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2261.class)
public abstract class PlantBlockCompatibleSoilMixin {
    @Inject(method = "canPlantOnTop", at = @At("RETURN"), cancellable = true)
    private void renrenix$compatibleGrassSoil(class_2680 floor, class_1922 world, class_2338 pos,
            CallbackInfoReturnable<Boolean> cir) {
        // The hook runs at RETURN, so a true answer from the game is kept unchanged and only
        // refusals are examined again.
        if (!cir.getReturnValue()
                && CloverBonemealCompatibility.isSoil(floor)
                && floor.method_26234(world, pos)) {
            cir.setReturnValue(true);
        }
    }
}
