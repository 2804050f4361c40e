/*
 * Hooks the end of every class_5944 bind and hands control to
 * UiOffscreenRenderState.afterShaderBind. Because the hook runs at TAIL, any state that bind sets
 * is already in place when afterShaderBind runs.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ui.engine.render.UiOffscreenRenderState;

import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5944.class)
public abstract class ShaderProgramUiOffscreenBlendMixin {
    @Inject(method = "bind", at = @At("TAIL"))
    private void renrenix$restoreTransparentLayerBlend(CallbackInfo ci) {
        UiOffscreenRenderState.afterShaderBind();
    }
}
