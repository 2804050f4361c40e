/*
 * Replaces the text renderer held by each class_837 with whatever SignUniformFont.wrap returns,
 * once per instance at the end of its constructor.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.font.SignUniformFont;

import net.minecraft.class_327;
import net.minecraft.class_5614;
import net.minecraft.class_837;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_837.class)
public abstract class SignBlockEntityRendererUniformFontMixin {
    @Shadow @Final @Mutable
    private class_327 field_27755;

    @Inject(
            method = "<init>",
            at = @At("TAIL")
    )
    private void renrenixRp$installUniformSignWorldFont(
            class_5614.class_5615 context,
            CallbackInfo ci
    ) {
        // At constructor TAIL the field already holds the renderer set by the original code, and
        // that renderer is the value passed to wrap.
        field_27755 = SignUniformFont.wrap(field_27755);
    }
}
