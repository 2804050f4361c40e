/*
 * After each class_425 render, this draws RenrenixMenuStyle's loading screen on top, using the
 * overlay's progress value field_17770. The alpha comes from renrenixRp$vanillaFadeAlpha, which
 * works from the current method_658 time and the two stored timestamps, field_18220 as the start
 * and field_17771 as the completion. A value of -1 in either timestamp means that time is not set.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.screen.RenrenixMenuStyle;

import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_425.class)
public abstract class SplashOverlayMixin {
    @Shadow private float field_17770;
    @Shadow private long field_18220;
    @Shadow private long field_17771;

    @Inject(method = "render", at = @At("TAIL"))
    private void renrenixRp$drawRenrenixLoading(
            class_332 context,
            int mouseX,
            int mouseY,
            float delta,
            CallbackInfo ci
    ) {
        float alpha = renrenixRp$vanillaFadeAlpha(class_156.method_658(), field_18220, field_17771);
        RenrenixMenuStyle.drawLoading(
                context,
                context.method_51421(),
                context.method_51443(),
                field_17770,
                alpha
        );
    }

    @Unique
    private static float renrenixRp$vanillaFadeAlpha(long now, long reloadStartTime, long reloadCompleteTime) {
        // Fade-out progress counts seconds since completion. When completion is unset it is -1, so
        // the first branch is skipped.
        float fadeOutProgress = reloadCompleteTime > -1L
                ? (now - reloadCompleteTime) / 1000.0F
                : -1.0F;
        // Once at least one second has passed since completion, the alpha falls. At 1.5 s,
        // fadeOutProgress is 1.5, method_15363 receives 0.5 with bounds 0 and 1, and that result
        // is subtracted from 1.
        if (fadeOutProgress >= 1.0F) {
            return 1.0F - class_3532.method_15363(fadeOutProgress - 1.0F, 0.0F, 1.0F);
        }
        // This is reached before completion, or within the first second after it. Progress here is
        // measured over 500 ms from the start, so 250 ms after start gives 0.5 before being passed
        // to method_15363 with bounds 0 and 1.
        if (reloadStartTime > -1L) {
            float fadeInProgress = (now - reloadStartTime) / 500.0F;
            return class_3532.method_15363(fadeInProgress, 0.0F, 1.0F);
        }
        // With neither timestamp set, the loading screen is drawn fully opaque.
        return 1.0F;
    }
}
