/*
 * Changes how this renderer draws leashes. renderLeash is cancelled when LeashRules rejects the
 * leashed entity and holder pair; otherwise it draws with a wider constant. Inside
 * renderLeashPiece, three color constants are raised, and the block and sky light values are
 * clamped to at least 12 before packing. Each constant hook replaces every matching float literal
 * in its target method.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.data.LeashRules;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_765;
import net.minecraft.class_927;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_927.class)
public abstract class MobEntityLeashMixin {
    @Inject(method = "renderLeash", at = @At("HEAD"), cancellable = true)
    private <E extends class_1297> void renrenixRp$hideInvalidOrRemoteLeash(
            class_1308 entity, float partialTick, class_4587 matrices,
            class_4597 vertexConsumers, E holder, CallbackInfo ci) {
        // Checked at HEAD, so no part of the leash is drawn when the connection fails.
        if (!LeashRules.isValidVanillaConnection(entity, holder)) ci.cancel();
    }

    @ModifyConstant(method = "renderLeash", constant = @Constant(floatValue = 0.025F))
    private float renrenixRp$thickenVanillaLeash(float original) {
        // Each 0.025F literal in renderLeash becomes 0.055F, 2.2 times the original.
        return 0.055F;
    }

    @ModifyConstant(method = "renderLeashPiece", constant = @Constant(floatValue = 0.5F))
    private static float renrenixRp$brightenLeashRed(float original) {
        // The three color hooks raise 0.5, 0.4 and 0.3 to 0.72, 0.55 and 0.34. They are static to
        // match the static renderLeashPiece.
        return 0.72F;
    }

    @ModifyConstant(method = "renderLeashPiece", constant = @Constant(floatValue = 0.4F))
    private static float renrenixRp$brightenLeashGreen(float original) {
        return 0.55F;
    }

    @ModifyConstant(method = "renderLeashPiece", constant = @Constant(floatValue = 0.3F))
    private static float renrenixRp$brightenLeashBlue(float original) {
        return 0.34F;
    }

    /**
     * Raises the block and sky lightmap coordinates of each leash piece to at
     * least 12 so the leash stays readable in dark surroundings.
     */
    @Redirect(method = "renderLeashPiece", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/render/LightmapTextureManager;pack(II)I"))
    private static int renrenixRp$keepLeashReadableWithShaders(int blockLight, int skyLight) {
        // Example: block light 3 and sky light 15 are packed as 12 and 15, and values of 12 or
        // more pass unchanged.
        return class_765.method_23687(Math.max(12, blockLight), Math.max(12, skyLight));
    }
}
