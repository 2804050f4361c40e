/*
 * Wraps the CustomNpcs door renderer's renderBlock. @Pseudo lets the mixin name a class that is
 * not on the compile classpath, so the tile parameter is taken as Object through @Coerce.
 */
package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.renrenix.rp.client.render.CustomNpcDoorRenderCompat;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/** Routes CustomNpcs door block rendering through the RP door animation. */
@Pseudo
@Mixin(targets = "noppes.npcs.client.renderer.blocks.BlockDoorRenderer", remap = false)
public abstract class CustomNpcDoorAnimationMixin {
	@WrapMethod(method = "renderBlock", remap = false)
	private void renrenix$animateSelectedDoorModel(class_4587 matrices, class_4597 consumers,
			@Coerce Object tile, class_2248 block, class_2680 modelState, int light,
			int overlay, Operation<Void> original) {
		// The original renderBlock runs only through this callback, using the block state that
		// CustomNpcDoorRenderCompat.render passes in place of modelState. Whether the callback
		// runs, and how often, is decided inside render.
		CustomNpcDoorRenderCompat.render(tile, modelState, matrices, consumers, light,
				overlay, state -> original.call(matrices, consumers, tile, block, state,
						light, overlay));
	}
}
