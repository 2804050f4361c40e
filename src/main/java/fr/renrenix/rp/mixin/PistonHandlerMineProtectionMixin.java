/*
 * Runs after calculatePush has decided a push can proceed, and only acts on a world whose
 * method_8608 is false. It vetoes the push if RegenerativeMiningManager protects any affected
 * position. Each entry of method_11541 is checked both where it stands and one step along
 * method_35299. Each entry of method_11536 is checked where it stands. The first protected hit
 * sets the result to false and stops the scan.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.RegenerativeMiningManager;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2674;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels server-side piston pushes that would move or break a protected
 * regenerative mine block, or move a block onto one.
 */
@Mixin(class_2674.class)
public abstract class PistonHandlerMineProtectionMixin {
    @Shadow @Final private class_1937 field_12249;
    @Shadow public abstract class_2350 method_35299();
    @Shadow public abstract List<class_2338> method_11541();
    @Shadow public abstract List<class_2338> method_11536();

    @Inject(method = "calculatePush", at = @At("RETURN"), cancellable = true)
    private void renrenixRp$protectRegenerativeMineNodes(CallbackInfoReturnable<Boolean> cir) {
        // A push already refused, whether false or null, stays as it is, and a world with
        // method_8608 set is never checked.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || field_12249.method_8608()) return;
        class_2350 motion = method_35299();
        for (class_2338 pos : method_11541()) {
            // Both pos and pos.method_10093(motion) are tested, so a protected block at either
            // position cancels the push.
            if (renrenixRp$isProtected(pos) || renrenixRp$isProtected(pos.method_10093(motion))) {
                cir.setReturnValue(false);
                return;
            }
        }
        for (class_2338 pos : method_11536()) {
            if (renrenixRp$isProtected(pos)) {
                cir.setReturnValue(false);
                return;
            }
        }
    }

    /**
     * Every lookup uses this handler's own field_12249 world.
     */
    private boolean renrenixRp$isProtected(class_2338 pos) {
        return RegenerativeMiningManager.isProtected(field_12249, pos);
    }
}
