/*
 * Decides, before the game does, whether a player's optional model part is drawn.
 * OutfitSkinLayerPolicy is asked first and can hide any part. When it does not, and runtime skin
 * application is enabled, the two parts field_7568 and field_7570 are forced visible for class_742
 * players whose skin, looked up by method_5667, uses the classic model. Every other case falls
 * through to the game's own answer.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.outfit.OutfitSkinLayerPolicy;
import fr.renrenix.rp.client.skinrp.SkinRpClientSkins;
import fr.renrenix.rp.skin.SkinRpFeature;

import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerEntitySkinRpModelPartsMixin {
    @Inject(
            method = "isPartVisible(Lnet/minecraft/client/render/entity/PlayerModelPart;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void renrenixRp$resolveOptionalSkinLayer(
            class_1664 modelPart,
            CallbackInfoReturnable<Boolean> cir
    ) {
        class_1657 renderedPlayer = (class_1657) (Object) this;

        // Hiding takes priority over everything below, so an outfit can cover a sleeve even on a
        // classic-model skin, and it does so even while runtime skin application is off.
        if (OutfitSkinLayerPolicy.shouldHide(renderedPlayer, modelPart)) {
            cir.setReturnValue(false);
            return;
        }

        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return;
        }

        // Skins using the classic model always show both sleeve layers.
        if ((modelPart == class_1664.field_7568 || modelPart == class_1664.field_7570)
                && (Object) renderedPlayer instanceof class_742 player
                && SkinRpClientSkins.usesClassicModel(player.method_5667())) {
            cir.setReturnValue(true);
        }
    }
}
