/*
 * Wraps the rendering of each block display in a BlockDisplayRenderGuard scope. While the original
 * render runs, the guard holds that display's context.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.client.compat.render.blockdisplay.BlockDisplayRenderGuard;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8138;

import org.spongepowered.asm.mixin.Mixin;

/** Gives BlockDisplayRenderGuard the rendered display's identity, block and position. */
@Mixin(class_8138.class_8139.class)
public abstract class BlockDisplayRenderContextMixin {
    @WrapMethod(method = "render(Lnet/minecraft/entity/decoration/DisplayEntity$BlockDisplayEntity;Lnet/minecraft/entity/decoration/DisplayEntity$BlockDisplayEntity$Data;Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;IF)V")
    private void renrenix$displayColourContext(class_8113.class_8115 entity, class_8113.class_8115.class_8225 data, class_4587 matrices, class_4597 consumers, int light, float tickDelta, Operation<Void> original) {
        // The scope receives two identity values from the entity, the registry identifier of the
        // block in the display data as a string, and the entity's three coordinates.
        // Try-with-resources closes the scope even if rendering throws, so the context cannot
        // carry over into later renders.
        try (BlockDisplayRenderGuard.Scope ignored = BlockDisplayRenderGuard.enterDisplay(
            entity.method_5628(),
            entity.method_5845(),
            class_7923.field_41175.method_10221(data.comp_1319().method_26204()).toString(),
            entity.method_23317(),
            entity.method_23318(),
            entity.method_23321()
        )) {
            // The original render is called with its arguments unchanged.
            original.call(entity, data, matrices, consumers, light, tickDelta);
        }
    }
}
