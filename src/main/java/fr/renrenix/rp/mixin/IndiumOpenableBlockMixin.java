/*
 * Lets SodiumOpenableBridge drop whole blocks from terrain meshing when the Indium renderer is
 * used. At the head of TerrainRenderContext.tessellateBlock the context is passed to
 * shouldSuppress. A true answer cancels tessellation, so that block emits no geometry.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.SodiumOpenableBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "link.infra.indium.renderer.render.TerrainRenderContext", remap = false)
public abstract class IndiumOpenableBlockMixin {
    @Inject(method = "tessellateBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void renrenix$omit(@Coerce Object context, CallbackInfo ci) {
        if (SodiumOpenableBridge.shouldSuppress(context)) {
            ci.cancel();
        }
    }
}
