/*
 * This reports blocks moved by a piston to GatheringOriginLedger. The inner wrap around
 * calculatePush stores the handler in a shared local when the push is allowed and stores null
 * otherwise. The outer wrap runs the whole move and then reads that shared handler. The handler's
 * method_11541, method_11536 and method_35299 results reach the ledger only when the move
 * succeeded, a handler was captured and the world is a class_3218.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import fr.renrenix.rp.jobs.mastery.GatheringOriginLedger;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2665;
import net.minecraft.class_2674;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_2665.class)
public abstract class GatheringPistonMovementMixin {
    @WrapOperation(
            method = "move",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/block/piston/PistonHandler;calculatePush()Z"),
            require = 1)
    private boolean renrenix$captureGatheringHandler(class_2674 handler, Operation<Boolean> original,
                                                      @Share("gatheringPistonHandler") LocalRef<class_2674> actualHandler) {
        boolean allowed = original.call(handler);
        // Storing null on a refused push stops the outer wrap from reporting a move that the
        // handler rejected.
        actualHandler.set(allowed ? handler : null);
        return allowed;
    }

    // Wraps the whole move so the final result and the captured handler can be observed together.
    @WrapMethod(method = "move")
    private boolean renrenix$moveGatheringOrigins(class_1937 world, class_2338 position, class_2350 facing,
                                                   boolean extending, Operation<Boolean> original,
                                                   @Share("gatheringPistonHandler") LocalRef<class_2674> actualHandler) {
        boolean moved = original.call(world, position, facing, extending);
        class_2674 handler = actualHandler.get();
        // All three checks are needed. moved is false when the piston did nothing, handler stays
        // null if calculatePush never ran or refused, and worlds that are not class_3218 are
        // skipped.
        if (moved && handler != null && world instanceof class_3218 serverWorld) {
            GatheringOriginLedger.pistonMoved(serverWorld, handler.method_11541(),
                    handler.method_11536(), handler.method_35299());
        }
        return moved;
    }
}
