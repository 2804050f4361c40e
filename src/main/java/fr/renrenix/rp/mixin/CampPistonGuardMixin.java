/*
 * Vetoes piston pushes that touch camp blocks by rewriting the result of calculatePush once its
 * two position lists are filled. When field_9236 is false and the push was possible, three kinds
 * of position are checked with CampManager.isProtected: each position in the first list, that
 * position's neighbour in the method_35299 direction, and each position in the second list. A
 * single protected hit makes the push fail.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.camp.CampManager;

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

/** Refuses piston pushes that move, break or push into protected camp blocks. */
@Mixin(class_2674.class)
public abstract class CampPistonGuardMixin {
    @Shadow @Final private class_1937 field_12249;

    @Shadow
    public abstract List<class_2338> method_11541();

    @Shadow
    public abstract List<class_2338> method_11536();

    @Shadow
    public abstract class_2350 method_35299();

    @Inject(method = "calculatePush", at = @At("RETURN"), cancellable = true, require = 1)
    private void renrenix$campStructure(CallbackInfoReturnable<Boolean> result) {
        // A push that already failed, or one where field_9236 is true, is left untouched.
        if (field_12249.field_9236 || !result.getReturnValueZ()) return;
        for (class_2338 pos : method_11541()) {
            // Checking the neighbour in the push direction also covers the cell a moved block
            // would enter.
            if (CampManager.isProtected(field_12249, pos) || CampManager.isProtected(field_12249, pos.method_10093(method_35299()))) {
                // Setting false makes calculatePush report the push as impossible.
                result.setReturnValue(false);
                return;
            }
        }
        for (class_2338 pos : method_11536()) {
            if (CampManager.isProtected(field_12249, pos)) {
                result.setReturnValue(false);
                return;
            }
        }
    }
}
