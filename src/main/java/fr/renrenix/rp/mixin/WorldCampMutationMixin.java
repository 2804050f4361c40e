package fr.renrenix.rp.mixin;

import fr.renrenix.rp.camp.CampManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses a block state change that a camp's cell does not allow (commands, fire, fluids); the camp's own writes pass. */
@Mixin(class_1937.class)
public abstract class WorldCampMutationMixin {
    @Inject(method = "setBlockState(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;I)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void renrenixRp$campCells(class_2338 pos, class_2680 state, int flags, CallbackInfoReturnable<Boolean> result) {
        if (!CampManager.allowsMutation((class_1937) (Object) this, pos, state)) {
            result.setReturnValue(false);
        }
    }
}
