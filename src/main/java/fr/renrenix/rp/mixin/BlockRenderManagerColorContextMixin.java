/*
 * Wraps renderBlockAsEntity in a BlockDisplayRenderGuard preview scope, keyed by the registry
 * identifier of the rendered block as a string. Code called during that render therefore sees a
 * preview context.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.client.compat.render.blockdisplay.BlockDisplayRenderGuard;

import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_776;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;

/** Marks blocks rendered as entities as a preview context for BlockDisplayRenderGuard. */
@Mixin(class_776.class)
public abstract class BlockRenderManagerColorContextMixin {
    @WrapMethod(method = "renderBlockAsEntity")
    private void renrenix$artificialBlockColourContext(class_2680 state, class_4587 matrices, class_4597 consumers, int light, int overlay, Operation<Void> original) {
        // Try-with-resources ends the scope when the render returns or throws.
        try (BlockDisplayRenderGuard.Scope ignored = BlockDisplayRenderGuard.enterPreview(
            class_7923.field_41175.method_10221(state.method_26204()).toString()
        )) {
            original.call(state, matrices, consumers, light, overlay);
        }
    }
}
