/*
 * At the start of the game renderer's loadPrograms, each of the four UI shader registries and both
 * magic shaders are told that a resource reload is beginning. This happens before the renderer
 * loads its own programs. None of the calls is conditional, so every one runs on each loadPrograms
 * call.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.magic.visual.MagicMatterShader;
import fr.renrenix.rp.client.magic.visual.MagicParticleShader;
import fr.renrenix.rp.client.ui.engine.render.UiShapeShaderRegistry;
import fr.renrenix.rp.client.ui.engine.render.UiSmoothTextShaderRegistry;
import fr.renrenix.rp.client.ui.engine.render.clip.UiRoundedClipShaderRegistry;
import fr.renrenix.rp.client.ui.engine.render.svg.UiVectorShaderRegistry;

import net.minecraft.class_5912;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class GameRendererUiShaderReloadMixin {
    @Inject(method = "loadPrograms", at = @At("HEAD"))
    private void renrenixRp$beginUiShaderReload(class_5912 factory, CallbackInfo callback) {
        UiShapeShaderRegistry.beginResourceReload();
        UiRoundedClipShaderRegistry.beginResourceReload();
        UiVectorShaderRegistry.beginResourceReload();
        UiSmoothTextShaderRegistry.beginResourceReload();
        MagicMatterShader.beginResourceReload();
        MagicParticleShader.beginResourceReload();
    }
}
